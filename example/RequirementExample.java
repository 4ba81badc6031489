/*
 * Runs a command-line demo that asks LlmSelection for the best model for this machine. Only when
 * that selection enables generation does it print the runtime info, take a shared access and ask
 * the model to rewrite the first argument, printing the answer and its token count. It then embeds
 * the second and third arguments in one call and prints the cosine similarity of the two vectors.
 */
import com.lanreren.llm.EVector;
import com.lanreren.llm.LlmFactory;
import com.lanreren.llm.LlmSelection;
import com.lanreren.llm.Prompt;
import com.lanreren.llm.SharedTextGenerator;

import java.util.List;
import java.util.Locale;

/**
 * Uses the library as the requirements tool does: picks the model, completes a requirement and
 * compares two texts by their embeddings.
 *
 * <p>Arguments: a requirement text, then two texts to compare.</p>
 */
public final class RequirementExample {

    public static void main(String[] pArguments) throws Exception {
        var selection = LlmSelection.bestModel();
        System.out.println("Best model: " + selection);
        if (selection.isGenerativeEnabled()) {
            System.out.println("Runtime: " + LlmFactory.INSTANCE.selectedTextRuntimeInfo(selection));
            var access = SharedTextGenerator.INSTANCE.access(selection);
            // The answer is capped at 128 generated tokens, and this call fails if no argument is
            // given.
            var answer = access.complete(Prompt.of("Rewrite the requirement so that it is testable."),
                    Prompt.of(pArguments[0]), Locale.ENGLISH, 128, false, false, null);
            System.out.println("Answer: " + answer);
            System.out.println("Answer tokens: " + access.countTokens(answer));
        }
        // This step runs even when generation is disabled, so at least three arguments are always
        // needed.
        var embeddings = LlmFactory.INSTANCE.embeddingGenerator()
                .embed(List.of(pArguments[1], pArguments[2]));
        System.out.println("Cosine similarity: " + EVector.cosineSimilarity(
                EVector.of(embeddings.get(0)), EVector.of(embeddings.get(1))));
    }
}
