/*
 * Caches text-generation answers for one runtime in a JSON map file beside the model file, keyed
 * by a SHA-256 hash of the request parts. The constructor loads the whole file into stored. put
 * only fills pending, and get prefers pending over stored. close merges both and rewrites the
 * file, so answers reach disk only then, while discardPending drops them instead. Every method
 * that touches the maps synchronizes on the instance.
 */
package com.lanreren.llm.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanreren.llm.LlmTextRuntimeInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Persistent answers of one text runtime, stored as JSON beside the model file
 *
 */
@NullMarked
final class LlmRequestCache {
	/** The JSON mapper */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/** The cache file of the runtime */
	private final Path file;
	/** The answers read from the cache file, by request key */
	private final Map<String, String> stored;
	/** The answers not yet written, by request key */
	private final Map<String, String> pending = new HashMap<>();

	/**
	 * Open the cache of one runtime
	 *
	 * @param pRuntimeInfo - the runtime whose answers are cached.
	 * @param pModel - the resolved model, beside whose file the cache lies.
	 * @throws IOException if the cache file cannot be read.
	 */
	LlmRequestCache(LlmTextRuntimeInfo pRuntimeInfo, LlmTextModel pModel) throws IOException {
		Path modelFile = pModel.path();
		if (modelFile == null) {
			throw new IOException("Model " + pModel.fileName() + " has not been resolved.");
		}
		// For example, model id m, profile ctx4096 and backend VULKAN give
		// m-ctx4096-vulkan.cache.json, so each backend and profile keeps its own cache.
		file = modelFile.resolveSibling(pRuntimeInfo.modelId() + "-" + pRuntimeInfo.modelProfile() + "-"
				+ pRuntimeInfo.backend().name().toLowerCase(Locale.ROOT) + ".cache.json");
		// A missing file starts an empty map; an unreadable or malformed file makes the
		// constructor throw IOException.
		stored = Files.exists(file) ? MAPPER.readValue(file.toFile(), new TypeReference<HashMap<String, String>>() {
		}) : new HashMap<>();
	}

	/**
	 * Return a stored or pending answer
	 *
	 * @param pInstruction - the system instruction.
	 * @param pRequest - the user request.
	 * @param pMaxTokens - the maximum number of generated tokens.
	 * @param pThinking - whether the reasoning mode is enabled.
	 * @param pCacheDomain - the optional state key.
	 * @return the answer, or {@code null} when none is cached.
	 */
	synchronized @Nullable String get(String pInstruction, String pRequest, int pMaxTokens, boolean pThinking,
			@Nullable String pCacheDomain) {
		String key = key(pInstruction, pRequest, pMaxTokens, pThinking, pCacheDomain);
		// Pending is checked first, so an answer put in this session wins over a stored one with
		// the same key.
		String answer = pending.get(key);
		return answer != null ? answer : stored.get(key);
	}

	/**
	 * Keep an answer pending until the cache closes
	 *
	 * @param pInstruction - the system instruction.
	 * @param pRequest - the user request.
	 * @param pMaxTokens - the maximum number of generated tokens.
	 * @param pThinking - whether the reasoning mode is enabled.
	 * @param pCacheDomain - the optional state key.
	 * @param pAnswer - the answer.
	 */
	synchronized void put(String pInstruction, String pRequest, int pMaxTokens, boolean pThinking,
			@Nullable String pCacheDomain, String pAnswer) {
		pending.put(key(pInstruction, pRequest, pMaxTokens, pThinking, pCacheDomain), pAnswer);
	}

	/**
	 * Write the pending answers to the cache file
	 *
	 * @throws LlmCloseException if the cache file cannot be written.
	 */
	synchronized void close() {
		// With nothing pending the file is not written at all.
		if (pending.isEmpty()) {
			return;
		}
		// Writes the union with pending overriding stored; the maps are updated only after a
		// successful write, so a failed write leaves pending in place for a later close.
		Map<String, String> all = new HashMap<>(stored);
		all.putAll(pending);
		try {
			MAPPER.writeValue(file.toFile(), all);
		} catch (IOException anException) {
			throw new LlmCloseException("Unable to write the LLM request cache " + file + ".", anException);
		}
		stored.putAll(pending);
		pending.clear();
	}

	/**
	 * Drop the pending answers
	 */
	synchronized void discardPending() {
		pending.clear();
	}

	/**
	 * Compute the key of one request
	 *
	 * @param pInstruction - the system instruction.
	 * @param pRequest - the user request.
	 * @param pMaxTokens - the maximum number of generated tokens.
	 * @param pThinking - whether the reasoning mode is enabled.
	 * @param pCacheDomain - the optional state key.
	 * @return the SHA-256 of the request parts.
	 */
	private static String key(String pInstruction, String pRequest, int pMaxTokens, boolean pThinking,
			@Nullable String pCacheDomain) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// A null domain becomes an empty string, so null and "" share a key.
			for (String part : new String[] { pInstruction, pRequest, Integer.toString(pMaxTokens),
					Boolean.toString(pThinking), Objects.toString(pCacheDomain, "") }) {
				digest.update(part.getBytes(StandardCharsets.UTF_8));
				// A zero byte after each part keeps the boundaries apart, so "ab","c" and "a","bc"
				// hash differently.
				digest.update((byte) 0);
			}
			// Gives 64 lowercase hex characters.
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException anException) {
			// SHA-256 is required on every Java platform, so this is not reached in practice.
			throw new IllegalStateException(anException);
		}
	}

}
