/*
 * Checked exception thrown by the LLM interfaces, carrying a message and optionally the underlying
 * cause.
 */
package com.lanreren.llm;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class LlmException extends Exception {
    private static final long serialVersionUID = 1L;

    public LlmException(String pMessage) {
        super(pMessage);
    }

    public LlmException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }

}
