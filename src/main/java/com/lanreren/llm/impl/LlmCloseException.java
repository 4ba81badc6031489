package com.lanreren.llm.impl;

import org.jspecify.annotations.NullMarked;

/**
 * A failure while closing a generator.
 */
@NullMarked
class LlmCloseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Create one close exception.
	 *
	 * @param pMessage - the complete message.
	 */
	LlmCloseException(String pMessage) {
		// Unchecked, so it can leave close methods that declare no checked exceptions.
		super(pMessage);
	}

	/**
	 * Create one close exception chaining the original cause.
	 *
	 * @param pMessage - the complete message.
	 * @param pCause - the original cause.
	 */
	LlmCloseException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

}
