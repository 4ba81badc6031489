package com.lanreren.llm.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanreren.llm.LlmSelection;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Immutable catalog of supported model files.
 *
 */
@NullMarked
public final class ModelRepository {
    /**
     * The leading slash suits Class-style lookup. getResources() needs the name without it, which
     * is why the loader strips it.
     */
    private static final String RESOURCE = "/llm_settings.json";

    public record LlamaCppDefinition(String build, String vulkanUrl, String vulkanSha256) {
    }

    /**
     * Supported text model metadata.
     *
     * @param selection runtime selection
     * @param displayName model display name
     * @param fileName local file name
     * @param url primary download URL
     * @param url2 optional secondary download URL
     * @param sha256 verification hash
     * @param fileSizeBytes exact file size
     * @param contextSize supported context size
     * @param promptFormat prompt template identifier
     */
    public record TextModelDefinition(String id, LlmSelection selection, String displayName, String fileName,
        String url, @Nullable String url2, String sha256, long fileSizeBytes, int contextSize, double temperature,
        double topP, double minP, int topK, double repeatPenalty, PromptFormat promptFormat, boolean omitEmptySystemMessage,
        boolean thinkingSupported, String thinkingReasoningMode, @Nullable Integer thinkingReasoningBudget) {
        /**
         * Creates a text model definition.
         *
         * @param id           stable model identifier
         * @param selection    runtime selection
         * @param displayName  model display name
         * @param fileName     local file name
         * @param url          primary download URL
         * @param url2         optional secondary download URL
         * @param sha256       verification hash
         * @param fileSizeBytes exact file size
         * @param contextSize  supported context size
         * @param temperature  default sampling temperature
         * @param topP         default nucleus sampling probability
         * @param minP         default minimum token probability relative to the top token
         * @param topK         default sampling top-k
         * @param repeatPenalty default repetition penalty
         * @param promptFormat prompt template identifier
         * @param omitEmptySystemMessage true when an empty system prompt should be omitted
         * @param thinkingSupported true when the model exposes reasoning content
         * @param thinkingReasoningMode reasoning mode, either {@code on} or {@code off}
         * @param thinkingReasoningBudget positive reasoning budget for {@code on}
         */
        public TextModelDefinition {
            // The mode is compared case-sensitively, so "On" is rejected. Valid combinations are
            // mode "on" with thinkingSupported true and budget 512, or mode "off" with budget
            // null. Mode "on" with budget 0 fails.
            if (!thinkingReasoningMode.equals("on") && !thinkingReasoningMode.equals("off")) {
                throw new IllegalArgumentException("thinking_reasoningMode must be on or off for model " + id + ".");
            }
            if (!thinkingSupported && thinkingReasoningMode.equals("on")) {
                throw new IllegalArgumentException("Thinking reasoning cannot be enabled for model " + id + ".");
            }
            if (thinkingReasoningMode.equals("on") && (thinkingReasoningBudget == null || thinkingReasoningBudget <= 0)) {
                throw new IllegalArgumentException("A positive thinking_reasoningBudget is required for model " + id + ".");
            }
            if (thinkingReasoningMode.equals("off") && thinkingReasoningBudget != null) {
                throw new IllegalArgumentException("thinking_reasoningBudget must be omitted for model " + id + ".");
            }
        }

        /**
         * Shorthand for definitions built in code. The selection is always NONE and there is no
         * secondary URL.
         */
        public TextModelDefinition(String id, String displayName, String fileName, String url, String sha256, long fileSizeBytes,
            int contextSize, final double temperature, final double topP, final double minP, final int topK,
            final double repeatPenalty, PromptFormat promptFormat, boolean omitEmptySystemMessage, boolean thinkingSupported,
            String thinkingReasoningMode, @Nullable Integer thinkingReasoningBudget) {
            this(id, LlmSelection.NONE, displayName, fileName, url, null, sha256, fileSizeBytes, contextSize, temperature, topP,
                minP, topK, repeatPenalty, promptFormat, omitEmptySystemMessage, thinkingSupported, thinkingReasoningMode,
                thinkingReasoningBudget);
        }
    }

    /**
     * Embedding model metadata.
     *
     * @param displayName model display name
     * @param fileName local file name
     * @param url primary download URL
     * @param url2 optional secondary download URL
     * @param sha256 verification hash
     * @param fileSizeBytes exact file size
     * @param contextSize supported context size
     * @param dimension output vector dimension
     */
    public record EmbeddingModelDefinition(String id, String displayName, String fileName, String url, @Nullable String url2,
        String sha256, long fileSizeBytes, int contextSize, int dimension) {
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final LlamaCppDefinition LLAMA_CPP;
    private static final List<TextModelDefinition> TEXT_MODELS;
    private static final List<EmbeddingModelDefinition> EMBEDDING_MODELS;

    static {
        // The catalog is read once, during class initialization. Any exception here fails
        // initialization, and the class stays unusable for the rest of the JVM's life.
        final JsonNode root = root();
        // An absent llamaCpp section becomes a missing node, so the required() checks reject it.
        LLAMA_CPP = llamaCpp(root.path("llamaCpp"));
        TEXT_MODELS = textModels(root);
        EMBEDDING_MODELS = embeddingModels(root);
    }

    private ModelRepository() {
    }

    public static LlamaCppDefinition llamaCpp() {
        return LLAMA_CPP;
    }

    public static List<TextModelDefinition> textModels() {
        return TEXT_MODELS;
    }

    public static List<EmbeddingModelDefinition> embeddingModels() {
        return EMBEDDING_MODELS;
    }

    private static List<TextModelDefinition> textModels(final JsonNode root) {
        final ArrayList<TextModelDefinition> result = new ArrayList<>();
        for (final JsonNode node : root.path("textModels")) {
            result.add(textModel(node));
        }
        // An empty JSON array gives an empty, unmodifiable list. root() has already ensured the
        // array exists.
        return List.copyOf(result);
    }

    private static List<EmbeddingModelDefinition> embeddingModels(final JsonNode root) {
        final ArrayList<EmbeddingModelDefinition> result = new ArrayList<>();
        for (final JsonNode node : root.path("embeddingModels")) {
            result.add(embeddingModel(node));
        }
        return List.copyOf(result);
    }

    private static JsonNode root() {
        try {
            final ClassLoader classLoader = ModelRepository.class.getClassLoader();
            // The bootstrap loader is reported as null and cannot be searched for the resource.
            if (classLoader == null) {
                throw new IllegalStateException("Missing resource " + RESOURCE + ".");
            }

            // Every copy of the resource on the classpath is examined in order. The first one
            // whose textModels and embeddingModels are both arrays wins, and any others are
            // ignored.
            final Enumeration<URL> resources = classLoader.getResources(RESOURCE.substring(1));
            while (resources.hasMoreElements()) {
                try (final InputStream input = resources.nextElement().openStream()) {
                    final JsonNode root = MAPPER.readTree(input);
                    if (root.path("textModels").isArray() && root.path("embeddingModels").isArray()) {
                        return root;
                    }
                }
            }

            throw new IllegalStateException("Missing LLM model repository " + RESOURCE + ".");
        }
        catch (final Exception e) {
            throw new IllegalStateException("Unable to read " + RESOURCE + ".", e);
        }
    }

    private static LlamaCppDefinition llamaCpp(final JsonNode node) {
        return new LlamaCppDefinition(required(node, "build"),
            required(node, "vulkanUrl"), required(node, "vulkanSha256"));
    }

    private static TextModelDefinition textModel(final JsonNode node) {
        final @NonNull String sha256asText = node.path("sha256").asText("");
        // valueOf is exact and case-sensitive, so an unknown selection or prompt format throws
        // IllegalArgumentException. contextSize, the sampling values and topK default to 0 when
        // absent. url2 may be left out, but if present it must not be blank. A non-numeric budget
        // reads as 0, which the constructor rejects when the mode is "on".
        return new TextModelDefinition(required(node, "id"), LlmSelection.valueOf(required(node, "selection")),
            required(node, "displayName"), required(node, "fileName"), required(node, "url"),
            node.has("url2") ? required(node, "url2") : null, sha256asText,
            requiredPositiveLong(node, "fileSizeBytes"), node.path("contextSize").asInt(),
            node.path("temperature").asDouble(), node.path("topP").asDouble(),
            node.path("minP").asDouble(), node.path("topK").asInt(),
            node.path("repeatPenalty").asDouble(),
            PromptFormat.valueOf(required(node, "promptFormat")),
            requiredBoolean(node, "omitEmptySystemMessage"), requiredBoolean(node, "thinking_supported"),
            required(node, "thinking_reasoningMode"),
            node.has("thinking_reasoningBudget") ? node.path("thinking_reasoningBudget").asInt() : null);
    }

    private static EmbeddingModelDefinition embeddingModel(final JsonNode node) {
        final @NonNull String sha256asText = node.path("sha256").asText("");
        return new EmbeddingModelDefinition(required(node, "id"), required(node, "displayName"),
            required(node, "fileName"), required(node, "url"),
            node.has("url2") ? required(node, "url2") : null, sha256asText,
            requiredPositiveLong(node, "fileSizeBytes"), node.path("contextSize").asInt(),
            node.path("dimension").asInt());
    }

    /**
     * asText() gives an empty string for objects and arrays and converts numbers to text. Blank
     * and whitespace-only values are therefore rejected, just like a missing field.
     */
    private static String required(final JsonNode node, final String name) {
        final JsonNode value = node.path(name);
        final @NonNull String asText = value.asText();
        if (value.isMissingNode() || asText.isBlank()) {
            throw new IllegalStateException("Missing model field " + name + ".");
        }
        return asText;
    }

    private static long requiredPositiveLong(final JsonNode node, final String name) {
        // A missing field reads as 0 and is rejected along with negative values. Numeric text such
        // as "42" is parsed.
        final long value = node.path(name).asLong();
        if (value <= 0) {
            throw new IllegalStateException("Missing or invalid model field " + name + ".");
        }
        return value;
    }

    private static boolean requiredBoolean(final JsonNode node, final String name) {
        final JsonNode value = node.path(name);
        // Only a JSON boolean is accepted, so the string "true" fails.
        if (!value.isBoolean()) {
            throw new IllegalStateException("Missing or invalid model field " + name + ".");
        }
        return value.asBoolean();
    }
}
