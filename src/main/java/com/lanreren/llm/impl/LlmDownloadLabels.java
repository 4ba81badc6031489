package com.lanreren.llm.impl;

/**
 * The labels used when downloading LLM resources.
 *
 */
final class LlmDownloadLabels {

	/** The displayed label for the minimal text model. */
	static final String MINIMAL_TEXT_MODEL = "Minimal LLM model";

	/** The displayed label for the standard text model. */
	static final String STANDARD_TEXT_MODEL = "Standard LLM model";

	/** The displayed label for the embedding model. */
	static final String EMBEDDING_MODEL = "Embedding model";

	/**
	 * Prevent instantiation.
	 */
	private LlmDownloadLabels() {
	}

}
