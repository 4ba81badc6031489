package com.lanreren.llm;

/**
 * User interface independent settings for requirement text generation.
 */
public final class SemanticSettings {
    /** Minimum CPU count for generating multiline requirement texts in parallel. */
    public static final int MINIMUM_TEXT_GENERATION_CPU_COUNT = 16;
    /** Minimum CPU count for parallel embedding model loads. */
    public static final int MINIMUM_EMBEDDING_CPU_COUNT = 8;
    /** Additional tokens retained when sharing one context among concurrent prompt uses. */
    public static final int TEXT_PROMPT_TOKEN_MARGIN = 50;

    /** Minimum cosine similarity for two requirements to be neighbours. */
    public static final double MINIMUM_REQUIREMENT_NEIGHBOUR_SCORE = 0.9;
    /** Maximum stored neighbours for one requirement during collection. */
    public static final int MAXIMUM_COLLECTED_REQUIREMENT_NEIGHBOUR_COUNT = 10;
    /** Maximum neighbours reported by the viewer for one requirement. */
    public static final int MAXIMUM_VIEWER_REQUIREMENT_NEIGHBOUR_COUNT = 10;
    /** Maximum neighbours reported for one requirement. */
    public static final int MAXIMUM_REPORT_REQUIREMENT_NEIGHBOUR_COUNT = 3;
    /** Marker appended when a report truncates a neighbouring requirement. */
    public static final String REQUIREMENT_NEIGHBOUR_TRUNCATION_SUFFIX = "[...]";
    /** Minimum cosine similarity for two requirements to be in one group. */
    public static final double MINIMUM_REQUIREMENT_GROUP_NEIGHBOUR_SCORE = 0.95;
    /** Maximum neighbours used while expanding one requirement group. */
    public static final int MAXIMUM_REQUIREMENT_GROUP_NEIGHBOUR_COUNT = 5;

    /** Maximum requirements sent to the model to name one requirement group. */
    public static final int MAXIMUM_GROUP_NAME_REQUIREMENT_COUNT = 10;
    /** Maximum newly generated tokens for one requirement-group name. */
    public static final int MAXIMUM_GROUP_NAME_GENERATED_TOKENS = 64;
    /** Maximum newly generated tokens for the clarity and risk answer of one requirement pair. */
    public static final int MAXIMUM_SEMANTIC_PAIR_GENERATED_TOKENS = 1024;
    /** Maximum newly generated tokens when thinking is enabled for one requirement pair. */
    public static final int MAXIMUM_SEMANTIC_PAIR_GENERATED_TOKENS_TINKING = 3072;

    /** Maximum newly generated tokens for one chat answer. */
    public static final int MAXIMUM_CHAT_GENERATED_TOKENS = 2048;
    /** Maximum newly generated tokens for chat conversation compaction. */
    public static final int MAXIMUM_CHAT_COMPACTION_GENERATED_TOKENS = 1000;
    /** Maximum share of the prompt budget used by stored chat conversation. */
    public static final double MAXIMUM_CHAT_CONVERSATION_PROMPT_RATIO = 0.25;
    /** Maximum relevant requirements used as chat context. */
    public static final int MAXIMUM_CHAT_CONTEXT_REQUIREMENT_COUNT = 10;
    /** Maximum lexical and vector requirements retrieved before RRF fusion. */
    public static final int MAXIMUM_CHAT_RETRIEVAL_REQUIREMENT_COUNT = 20;
    /** Standard offset used by reciprocal-rank fusion. */
    public static final int CHAT_RRF_RANK_CONSTANT = 60;
    /** Minimum cosine similarity for a requirement to be included in semantic chat context. */
    public static final double MINIMUM_CHAT_REQUIREMENT_SCORE = 0.75;

    /**
     * Holds constants only. The group score 0.95 is stricter than the neighbour score 0.9, and
     * reports show at most 3 of up to 10 collected neighbours.
     */
    private SemanticSettings() {
    }
}
