package com.lanreren.llm;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The list form returns one entry per input string, matching its position.
 */
@NullMarked
public interface LlmEmbeddingGenerator {

    // May return null if pString is only whitespace.
    public float @Nullable [] embed(String pString) throws LlmException;
    
    // If any string is only whitespace, then the corresponding embedding will be null.
    public List<float @Nullable []> embed(List<@NonNull String> pStrings) throws LlmException;

    /**
     * Expected length of every non-null embedding array.
     */
    public int embeddingDimension();

    // if false then the model is unused and it is pointless to call embed
    public boolean isSufficientForEmbeddings();
}
