package com.lanreren.llm;

import java.util.Locale;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Provides text generation services without exposing backend resource ownership.
 */
@NullMarked
public interface LlmTextAccess {

    /** Returns the fixed model identity chosen for this access object. */
    LlmTextRuntimeInfo runtimeInfo();

    /**
     * Generates a model response for a translated instruction and localized user request.
     *
     * @param pInstruction system instruction with translations for every supported locale
     * @param pRequest user request with translations for every supported locale
     * @param pLocale locale used to render both localized texts
     * @param pMaxGeneratedTokens upper bound on newly generated tokens
     * @param pThinkingEnabled requested thinking mode; callers must not exceed the capacity
     *     intended for the implementation
     * @param pUseCache whether deterministic unseeded results may be reused
     * @param pStateKey optional state that invalidates reusable cache entries
     * @return generated model text
     * @throws LlmException if the prompt exceeds the context window or generation fails
     */
    String complete(Prompt pInstruction, Prompt pRequest, Locale pLocale,
            int pMaxGeneratedTokens, boolean pThinkingEnabled, boolean pUseCache,
            @Nullable String pStateKey) throws LlmException;

    /**
     * Counts how many tokens a text uses.
     * 
     * <p>Use to determine whether a prompt can be used
     * with the current context window and the number of newly generated tokens.</p>
     */
    int countTokens(String pText) throws LlmException;


    /** Counts how many prompt tokens a translated instruction and request use. */
    int countPromptTokens(Prompt pInstruction, Prompt pRequest, Locale pLocale) throws LlmException;

    /** Returns how many prompt tokens remain after reserving generation capacity. */
    int maxPromptTokens(int pMaxGeneratedTokens);
    
}
