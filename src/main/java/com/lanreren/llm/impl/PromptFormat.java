package com.lanreren.llm.impl;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;

/**
 * Text model prompt formats.
 *
 */
@NullMarked
public enum PromptFormat {
    /**
     * These stop words end generation once the model closes its turn or opens a new turn.
     */
    QWEN_CHATML(List.of("<|im_end|>", "<|im_start|>"));

    private final List<@NonNull String> stopWords;

    PromptFormat(final List<@NonNull String> stopWords) {
        this.stopWords = stopWords;
    }

    public String prompt(final String instruction, final String request, final boolean omitEmptySystemMessage) {
        // The system block is dropped only when both conditions hold. Otherwise an empty
        // instruction still produces an empty system block. The result always ends with an open
        // assistant turn for the model to complete.
        if (instruction.isBlank() && omitEmptySystemMessage) {
            return "<|im_start|>user\n" + request + "<|im_end|>\n"
                + "<|im_start|>assistant\n";
        }

        return "<|im_start|>system\n" + instruction + "<|im_end|>\n"
            + "<|im_start|>user\n" + request + "<|im_end|>\n"
            + "<|im_start|>assistant\n";
    }

    /**
     * @return the stop words
     */
    public List<@NonNull String> stopWords() {
        return stopWords;
    }
}
