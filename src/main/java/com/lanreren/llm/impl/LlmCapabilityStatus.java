package com.lanreren.llm.impl;

import org.jspecify.annotations.NullMarked;

/**
 * The LLM capability status values
 *
 */
@NullMarked
public enum LlmCapabilityStatus {
	/** The model can run */
	OK("The model can run."),

	/** The platform is unsupported */
	UNSUPPORTED_PLATFORM("Only Windows x86_64 is supported in this version."),

	/** The backend binaries are missing */
	MISSING_BACKEND_BINARIES("The selected llama.cpp backend binaries are missing."),

	/** No Vulkan device is available */
	VULKAN_NOT_AVAILABLE("No Vulkan device is available to llama.cpp."),

	/** The CPU is insufficient */
	INSUFFICIENT_CPU("The CPU does not satisfy the minimal requirement."),

	/** The RAM is insufficient */
	INSUFFICIENT_RAM("The RAM does not satisfy the minimal requirement."),

	/** The VRAM is insufficient */
	INSUFFICIENT_VRAM("The VRAM does not satisfy the minimal requirement."),

	/** The failure reason is unknown */
	UNKNOWN("The diagnostic failed for an unexpected reason.");

	/** The English message associated with the value */
	private final String message;

	/**
	 * Create a capability status
	 *
	 * @param pMessage - the English message associated with the status.
	 */
	private LlmCapabilityStatus(String pMessage) {
		message = pMessage;
	}

	/**
	 * Return the English message associated with the status
	 *
	 * @return the English message.
	 */
	public String message() {
		// The text is fixed English per constant and is the same for every locale, so translation
		// has to map the constant rather than this message.
		return message;
	}

}
