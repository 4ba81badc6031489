package com.lanreren.llm;

import org.jspecify.annotations.NullMarked;

/**
 * Describes the fixed runtime selection of one text generation instance.
 *
 * @param modelId immutable model identifier
 * @param modelProfile runtime profile for loading and context size
 * @param modelDisplayName compact user-facing model name
 * @param backend backend chosen when the runtime was selected
 */
@NullMarked
public record LlmTextRuntimeInfo(String modelId, String modelProfile,
        String modelDisplayName, LlmBackend backend) {

    /**
     * Creates immutable runtime information.
     *
     * @param modelId immutable model identifier
     * @param modelProfile runtime profile for loading and context size
     * @param modelDisplayName compact user-facing model name
     * @param backend backend selected for this runtime
     */
    public LlmTextRuntimeInfo {
        // A null component fails here with NullPointerException from isBlank; backend is not
        // checked.
        if (modelId.isBlank()) {
            throw new IllegalArgumentException("A text model identifier is required.");
        }
        if (modelProfile.isBlank()) {
            throw new IllegalArgumentException("A text model profile is required.");
        }
        if (modelDisplayName.isBlank()) {
            throw new IllegalArgumentException("A text model display name is required.");
        }
    }
}
