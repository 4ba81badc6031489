package com.lanreren.llm.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanreren.llm.LlmException;
import com.lanreren.llm.LlmTextGenerator;
import com.lanreren.llm.LlmTextRuntimeInfo;
import com.lanreren.llm.Prompt;
import com.lanreren.llm.SemanticSettings;

import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Llama.cpp text generator
 *
 */
@NullMarked
public final class LlamaTextGenerator implements LlmTextGenerator {
	/** The logger for this class */
	private static final Logger LOGGER = Objects.requireNonNull(LoggerFactory.getLogger(LlamaTextGenerator.class));
	/** The maximum duration of a chat completion */
	private static final int COMPLETION_TIMEOUT_MS = 10 * 60 * 1000;
	/** The maximum duration dedicated to tokenization requests */
	private static final int TOKENIZER_TIMEOUT_MS = 60 * 1000;
	/** The text model associated with the running server */
	private final LlmTextModel model;
	/** The runtime information for the model */
	private final LlmTextRuntimeInfo runtimeInfo;
	/** The owned server session */
	private final LlamaServerSession session;
	/** The action executed once this generator closes */
	private final Runnable closeCallback;
	/** The persistent prompt cache lazily opened by this generator */
	@Nullable private LlmRequestCache requestCache;
	/** Whether this wrapper has been explicitly closed */
	private boolean closed;

	/**
	 * Create a text generator for a running server
	 *
	 * @param pModel - the text model associated with the running server.
	 * @param pRuntimeInfo - the runtime information for the model.
	 * @param pSession - the owned server session.
	 * @param pCloseCallback - the action executed when the generator closes.
	 */
	public LlamaTextGenerator(LlmTextModel pModel, LlmTextRuntimeInfo pRuntimeInfo, LlamaServerSession pSession,
			Runnable pCloseCallback) {
		// The session passed here is owned by this generator; closeCallback is the only release
		// step that close and closeForShutdown run.
		model = pModel;
		runtimeInfo = pRuntimeInfo;
		session = pSession;
		closeCallback = pCloseCallback;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LlmTextRuntimeInfo runtimeInfo() {
		return runtimeInfo;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String complete(Prompt pInstruction, Prompt pRequest, Locale pLanguage, int pMaxTokens, boolean pThinking,
			boolean pUseCache, @Nullable String pCacheDomain) throws LlmException {
		ensureOpen();
		String instruction = pInstruction.getText(pLanguage);
		String request = pRequest.getText(pLanguage);
		if (pUseCache) {
			try {
				// The cache is opened on the first cached call only; if its construction throws,
				// the field stays null and the write step below is skipped.
				if (requestCache == null) {
					requestCache = new LlmRequestCache(runtimeInfo, model);
				}
				String cached = requestCache.get(instruction, request, pMaxTokens, pThinking, pCacheDomain);
				if (cached != null) {
					return cached;
				}
			} catch (IOException | RuntimeException anException) {
				// A cache failure falls back to the live model.
				LOGGER.warn("Unable to read the LLM request cache; continuing without it.", anException);
			}
		}
		String response = completeUncached(instruction, request, pMaxTokens, pThinking);
		// A read failure after the cache was opened still allows this write; a completion that
		// threw never reaches it, so failures are never cached.
		if (pUseCache && requestCache != null) {
			try {
				requestCache.put(instruction, request, pMaxTokens, pThinking, pCacheDomain, response);
			} catch (RuntimeException anException) {
				// A cache write failure leaves the live inference result untouched.
				LOGGER.warn("Unable to write the LLM request cache; continuing without it.", anException);
			}
		}
		return response;
	}

	/**
	 * Execute one completion without using the persistent cache.
	 *
	 * @param pInstruction - the system instruction.
	 * @param pRequest - the user request.
	 * @param pMaxTokens - the maximum number of generated tokens.
	 * @param pThinking - whether the reasoning mode is enabled.
	 * @return the cleaned generated text.
	 * @throws LlmException if the endpoint request fails.
	 */
	private String completeUncached(String pInstruction, String pRequest, int pMaxTokens, boolean pThinking)
			throws LlmException {
		// The payload is built first so a blank request, a non-positive token count or an
		// unsupported thinking mode fails before the tokenize round trip.
		Map<String, Object> completion = completionPayload(model, pInstruction, pRequest, pMaxTokens, pThinking);
		// Tokens are counted on the prompt as rendered by the model's prompt format, with the same
		// system-message rule as the payload.
		int promptTokens = countTokens(model.promptFormat().prompt(pInstruction, pRequest,
				model.omitEmptySystemMessage()));
		// For example, a 4096-token context with 1024 generated tokens allows 3022 prompt tokens.
		if (promptTokens > maxPromptTokens(pMaxTokens)) {
			throw new LlmException(String.format(
					"The prompt has %d tokens but the maximum is %d.",
					Integer.valueOf(promptTokens), Integer.valueOf(maxPromptTokens(pMaxTokens))));
		}
		LOGGER.debug("Text completion with {} instruction characters, {} request characters and {} maximum tokens.",
				Integer.valueOf(pInstruction.length()), Integer.valueOf(pRequest.length()),
				Integer.valueOf(pMaxTokens));
		long started = System.nanoTime();
		List<JsonNode> events = session.postJsonEvents("/v1/chat/completions", completion,
				COMPLETION_TIMEOUT_MS);
		String content = streamContent(events);
		// Reasoning text is wrapped in think tags, so a response with only reasoning is not blank
		// here.
		if (content.isBlank()) {
			throw new LlmException("Unexpected empty llama-server chat completion response.");
		}
		// The last textual finish_reason among the events wins; it stays unknown when no event
		// carries one.
		String finishReason = "unknown";
		for (JsonNode event : events) {
			JsonNode reason = event.path("choices").path(0).path("finish_reason");
			if (reason.isTextual()) {
				finishReason = reason.asText();
			}
		}
		LOGGER.debug("Text completion produced {} characters from {} events in {} ms.",
				Integer.valueOf(content.length()), Integer.valueOf(events.size()),
				Long.valueOf(Duration.ofNanos(System.nanoTime() - started).toMillis()));
		LOGGER.debug("Text completion ended with finish_reason={}", finishReason);
		return stripStops(content);
	}

	/**
	 * Build the OpenAI-compatible chat-completion payload used by a generation.
	 *
	 * @param pModel - the text model.
	 * @param pInstruction - the system instruction.
	 * @param pRequest - the user request.
	 * @param pMaxTokens - the maximum number of generated tokens.
	 * @param pThinking - whether the reasoning mode is enabled.
	 * @return the request body.
	 * @throws LlmException if the inputs are invalid.
	 */
	static Map<String, Object> completionPayload(LlmTextModel pModel, String pInstruction, String pRequest,
			int pMaxTokens, boolean pThinking) throws LlmException {
		if (pRequest.isBlank()) {
			throw new LlmException("The user request must not be blank.");
		}
		if (pMaxTokens <= 0) {
			throw new LlmException("The generated token count must be positive.");
		}
		if (pThinking && !pModel.thinkingSupported()) {
			throw new LlmException("Model " + pModel.id() + " does not support thinking mode.");
		}
		List<Map<String, String>> messages;
		// The system message is dropped only when it is blank and the model asks for that;
		// otherwise even a blank one is sent.
		if (pInstruction.isBlank() && pModel.omitEmptySystemMessage()) {
			messages = List.of(Map.of("role", "user", "content", pRequest));
		} else {
			messages = List.of(Map.of("role", "system", "content", pInstruction),
					Map.of("role", "user", "content", pRequest));
		}
		// Insertion order keeps the request fields in a fixed order.
		Map<String, Object> completion = new LinkedHashMap<>();
		completion.put("messages", messages);
		completion.put("max_tokens", Integer.valueOf(pMaxTokens));
		completion.put("temperature", Double.valueOf(pModel.temperature()));
		completion.put("top_p", Double.valueOf(pModel.topP()));
		completion.put("min_p", Double.valueOf(pModel.minP()));
		completion.put("top_k", Integer.valueOf(pModel.topK()));
		completion.put("repeat_penalty", Double.valueOf(pModel.repeatPenalty()));
		completion.put("stream", Boolean.TRUE);
		// Thinking-capable models get the template flag and no stop list; the others get the stop
		// words, which stripStops also removes locally.
		if (pModel.thinkingSupported()) {
			completion.put("chat_template_kwargs", Map.of("enable_thinking", Boolean.valueOf(pThinking)));
		} else {
			completion.put("stop", pModel.promptFormat().stopWords());
		}
		return completion;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int countTokens(String pText) throws LlmException {
		ensureOpen();
		JsonNode response = session.postJson("/tokenize", Map.of("content", pText), TOKENIZER_TIMEOUT_MS);
		JsonNode tokens = response.path("tokens");
		if (!tokens.isArray()) {
			throw new LlmException("Unexpected llama-server tokenize response.");
		}
		LOGGER.debug("Tokenization converted {} characters to {} tokens.", Integer.valueOf(pText.length()),
				Integer.valueOf(tokens.size()));
		return tokens.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int countPromptTokens(Prompt pInstruction, Prompt pRequest, Locale pLanguage) throws LlmException {
		return countTokens(model.promptFormat().prompt(pInstruction.getText(pLanguage), pRequest.getText(pLanguage),
				model.omitEmptySystemMessage()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int maxPromptTokens(int pMaxGeneratedTokens) {
		// TEXT_PROMPT_TOKEN_MARGIN tokens are kept in reserve beyond the generated budget. The
		// result is zero or negative once the budget reaches the context size minus that margin,
		// and then any prompt of at least one token is rejected.
		return model.contextSize() - pMaxGeneratedTokens - SemanticSettings.TEXT_PROMPT_TOKEN_MARGIN;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		try {
			if (requestCache != null) {
				// The finally block runs the callback even when closing the cache throws.
				requestCache.close();
			}
		} finally {
			closeCallback.run();
		}
	}

	/**
	 * Close the generator during shutdown, discarding pending cache writes.
	 */
	@Override
	public void closeForShutdown() {
		try {
			if (requestCache != null) {
				// Pending writes are dropped rather than flushed; the callback still runs if this
				// throws.
				requestCache.discardPending();
			}
		} finally {
			closeCallback.run();
		}
	}

	/**
	 * Mark the generator as closed.
	 */
	public void closeInternal() {
		// Only this method sets the flag that ensureOpen checks; close and closeForShutdown leave
		// it unchanged.
		closed = true;
	}

	/**
	 * Verify that the generator has not been closed
	 *
	 * @throws LlmException if the generator is closed.
	 */
	private void ensureOpen() throws LlmException {
		if (closed) {
			throw new LlmException("The text generator is closed.");
		}
	}

	/**
	 * Remove the stop markers generated by the server
	 *
	 * @param pText - the text emitted by the server.
	 * @return the text truncated at the first stop marker.
	 */
	private String stripStops(String pText) {
		// Leading whitespace is removed, trailing whitespace is kept.
		String result = pText.stripLeading();
		for (String stop : model.promptFormat().stopWords()) {
			// Each marker truncates in turn, so the text ends before the earliest occurrence of
			// any marker.
			result = removeAfter(result, stop);
		}
		return result;
	}

	/**
	 * Extract the assistant text from streamed completion events
	 *
	 * @param pEvents - the server-sent events received from the server.
	 * @return the streamed assistant text.
	 */
	private static String streamContent(List<JsonNode> pEvents) {
		StringBuilder reasoning = new StringBuilder();
		StringBuilder content = new StringBuilder();
		for (JsonNode event : pEvents) {
			// Only the first choice is read; missing fields give a non-textual node and are
			// skipped.
			JsonNode delta = event.path("choices").path(0).path("delta").path("content");
			if (delta.isTextual()) {
				content.append(delta.asText());
			}
			JsonNode reasoningDelta = event.path("choices").path(0).path("delta").path("reasoning_content");
			if (reasoningDelta.isTextual()) {
				reasoning.append(reasoningDelta.asText());
			}
		}
		if (!reasoning.isEmpty()) {
			// For example, reasoning "a" and content "b" give "<think>a</think>b".
			return "<think>" + reasoning + "</think>" + content;
		}
		return content.toString();
	}

	/**
	 * Remove everything after a stop marker
	 *
	 * @param pText - the input text.
	 * @param pMarker - the marker after which text is removed.
	 * @return the text preceding the marker.
	 */
	private static String removeAfter(String pText, String pMarker) {
		int index = pText.indexOf(pMarker);
		// An empty marker or one at the start yields an empty string.
		return index >= 0 ? pText.substring(0, index) : pText;
	}

}
