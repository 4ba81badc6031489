package com.lanreren.llm;

/**
 * Stable backend decision for one built-in text generation model.
 */
public enum LlmBackend {
    /**
     * One of the two backends recorded in LlmTextRuntimeInfo.backend.
     */
    CPU,
    /** Hybrid CPU + Vulkan backend. */
    VULKAN
}
