package com.lanreren.llm.impl;

import com.lanreren.llm.LlmException;
import com.lanreren.llm.LlmSelection;
import com.lanreren.util.helpers.FileHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Resolved text model metadata.
 *
 */
@NullMarked
public final class LlmTextModel {
    private final ModelRepository.TextModelDefinition definition;
    /**
     * Stays null until download() resolves a file. After that it keeps the file even if the size
     * check that follows fails.
     */
    private @Nullable Path path;

    /**
     * Creates a resolved model wrapper.
     *
     * @param textModelDefinition immutable text-model definition
     */
    LlmTextModel(final ModelRepository.TextModelDefinition textModelDefinition) {
        definition = textModelDefinition;
    }

    public String id() {
        return definition.id();
    }

    public LlmSelection selection() {
        return definition.selection();
    }

    public String displayName() {
        return definition.displayName();
    }

    public String fileName() {
        return definition.fileName();
    }

    /**
     * Downloads or resolves and verifies this model file.
     *
     * @param interactiveDownload true when progress feedback should be shown
     * @param userModelsDirectory directory where the model can be downloaded
     * @return the resolved model
     * @throws LlmException when the file cannot be resolved or verified
     */
    public LlmTextModel download(final boolean interactiveDownload, final Path userModelsDirectory) throws LlmException {
        // The outer catch turns an IOException from either the primary or the secondary attempt
        // into one LlmException naming the file.
        try {
            try {
                if (interactiveDownload) {
                    // The interactive and headless variants take the same arguments. The label is
                    // "Minimal" only for GENERATIVE_LOW and "Standard" for every other selection.
                    path = FileHelper.resolveRemoteFile(5, definition.url(), fileName(), null, userModelsDirectory,
                        definition.sha256(), selection() == LlmSelection.GENERATIVE_LOW ? LlmDownloadLabels.MINIMAL_TEXT_MODEL
                            : LlmDownloadLabels.STANDARD_TEXT_MODEL);
                }
                else {
                    path = FileHelper.resolveRemoteFileHeadless(5, definition.url(), fileName(), null, userModelsDirectory,
                        definition.sha256(), selection() == LlmSelection.GENERATIVE_LOW ? LlmDownloadLabels.MINIMAL_TEXT_MODEL
                            : LlmDownloadLabels.STANDARD_TEXT_MODEL);
                }
            }
            catch (final IOException primaryFailure) {
                // The secondary URL is tried only after the primary attempt throws an IOException.
                // If the secondary attempt also fails, its exception replaces the primary one.
                final String secondaryUrl = definition.url2();
                if (secondaryUrl == null) {
                    // With no secondary URL, the primary failure is wrapped by the outer catch.
                    throw primaryFailure;
                }
                if (interactiveDownload) {
                    path = FileHelper.resolveRemoteFile(5, secondaryUrl, fileName(), null, userModelsDirectory, definition.sha256(),
                        selection() == LlmSelection.GENERATIVE_LOW ? LlmDownloadLabels.MINIMAL_TEXT_MODEL
                            : LlmDownloadLabels.STANDARD_TEXT_MODEL);
                }
                else {
                    path = FileHelper.resolveRemoteFileHeadless(5, secondaryUrl, fileName(), null, userModelsDirectory, definition.sha256(),
                        selection() == LlmSelection.GENERATIVE_LOW ? LlmDownloadLabels.MINIMAL_TEXT_MODEL
                            : LlmDownloadLabels.STANDARD_TEXT_MODEL);
                }
            }
        }
        catch (final IOException e) {
            throw new LlmException("Unable to resolve model " + fileName() + ".", e);
        }

        try {
            // This runs after resolution and compares the file against the exact byte count from
            // the definition. The LlmException thrown here is not an IOException, so it passes the
            // catch below unchanged.
            if (Files.size(requirePath()) != fileSizeBytes()) {
                throw new LlmException("Unexpected file size for model " + fileName() + ".");
            }
            return this;
        }
        catch (final IOException e) {
            throw new LlmException("Unable to check model " + fileName() + ".", e);
        }
    }

    /**
     * Null until download() succeeds in resolving a file. Use requirePath() where absence is an
     * error.
     */
    public @Nullable Path path() {
        return path;
    }

    public long fileSizeBytes() {
        return definition.fileSizeBytes();
    }

    public int contextSize() {
        return definition.contextSize();
    }

    public PromptFormat promptFormat() {
        return definition.promptFormat();
    }

    public boolean omitEmptySystemMessage() {
        return definition.omitEmptySystemMessage();
    }

    public boolean thinkingSupported() {
        return definition.thinkingSupported();
    }

    /**
     * Returns the selected thinking/reasoning mode.
     *
     * @return the thinking/reasoning mode
     */
    public String thinkingReasoningMode() {
        return definition.thinkingReasoningMode();
    }

    /**
     * Returns the positive budget for the selected thinking/reasoning mode.
     *
     * @return the thinking/reasoning budget
     */
    public @Nullable Integer thinkingReasoningBudget() {
        // The definition guarantees this is non-null and greater than zero exactly when the mode
        // is "on", and null when it is "off".
        return definition.thinkingReasoningBudget();
    }

    /**
     * Returns generation sampling temperature.
     *
     * @return the sampling temperature
     */
    public double temperature() {
        return definition.temperature();
    }

    /**
     * Returns nucleus sampling probability.
     *
     * @return the top-p value
     */
    public double topP() {
        return definition.topP();
    }

    /**
     * Returns minimum token probability relative to the top token.
     *
     * @return the min-p value
     */
    public double minP() {
        return definition.minP();
    }

    /**
     * Returns the sampling top-k limit.
     *
     * @return the top-k value
     */
    public int topK() {
        return definition.topK();
    }

    /**
     * Returns repetition penalty.
     *
     * @return the repeat penalty
     */
    public double repeatPenalty() {
        return definition.repeatPenalty();
    }

    /**
     * Returns the resolved model path.
     *
     * @return the resolved path
     * @throws LlmException when the model has not been resolved
     */
    public Path requirePath() throws LlmException {
        if (path == null) {
            throw new LlmException("Model " + fileName() + " has not been resolved.");
        }
        return path;
    }
}
