/*
 * Enum singleton that forwards each call to LlmFactoryImpl.INSTANCE: it creates text generators,
 * with or without an explicit LlmSelection, and reports the runtime info for a selection. The
 * embedding generator is that same implementation instance, returned directly.
 */
package com.lanreren.llm;

import com.lanreren.llm.impl.LlmFactoryImpl;

import java.io.IOException;

import org.jspecify.annotations.NullMarked;

/**
 * Entry point for creating text and embedding generators.
 */
@NullMarked
public enum LlmFactory {
    INSTANCE;

    /**
     * Without an argument, the implementation chooses the selection.
     */
    public LlmTextGenerator createTextGenerator()
            throws IOException, LlmException {
        return LlmFactoryImpl.INSTANCE.createTextGenerator();
    }


    public LlmTextGenerator createTextGenerator(LlmSelection pSelection)
            throws IOException, LlmException {
        return LlmFactoryImpl.INSTANCE.createTextGenerator(pSelection);
    }


    public LlmTextRuntimeInfo selectedTextRuntimeInfo() throws IOException {
        return LlmFactoryImpl.INSTANCE.selectedTextRuntimeInfo();
    }


    public LlmTextRuntimeInfo selectedTextRuntimeInfo(LlmSelection pSelection)
            throws IOException {
        return LlmFactoryImpl.INSTANCE.selectedTextRuntimeInfo(pSelection);
    }


    public LlmEmbeddingGenerator embeddingGenerator() {
        return LlmFactoryImpl.INSTANCE;
    }

}
