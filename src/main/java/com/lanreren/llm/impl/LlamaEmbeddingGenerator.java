/*
 * Turns text into embedding vectors through one llama-server session. Each non-blank text is split
 * into segments that fit the model's context size, using the session's tokenizer to count tokens.
 * Each segment is posted to the embeddings endpoint, and the vectors are merged into one by a
 * normalized average weighted by segment token counts. Blank inputs yield null, and the result
 * list keeps the input order.
 */
package com.lanreren.llm.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanreren.llm.EVector;
import com.lanreren.llm.LlmException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** OpenAI-compatible embedding generator backed by one llama-server process. */
@NullMarked
final class LlamaEmbeddingGenerator {
  private static final Logger LOGGER =
    Objects.requireNonNull(LoggerFactory.getLogger(LlamaEmbeddingGenerator.class));

  /**
   * Used as the timeout for both the token-count calls and the embedding requests.
   */
  private static final int EMBEDDING_TIMEOUT_MS = 600_000;

  private final LlmEmbeddingModel model;
  private final LlamaServerSession session;

  public LlamaEmbeddingGenerator(LlmEmbeddingModel pModel, LlamaServerSession pSession) {
    this.model = pModel;
    this.session = pSession;
  }

  /**
   * A single text is embedded as a one-element list, so a blank text returns null.
   */
  public float @Nullable [] embed(String pText) throws LlmException {
    return embed(List.of(pText)).get(0);
  }

  public List<float @Nullable []> embed(List<String> pTexts) throws LlmException {

    var ret = new ArrayList<float @Nullable []>(pTexts.size());

    for (var text : pTexts) {
      // Blank texts are never sent to the server; the null keeps the result indexed like the
      // input.
      if(text.isBlank()) {
        ret.add(null);
        continue;
      }

      // The chunker uses the model's context size as its token limit and halves an oversized
      // segment until the server's token count fits.
      var chunks = EmbeddingTextChunker.split(
        text,
        model.contextSize(),
        segment -> session.tokenCount(segment, EMBEDDING_TIMEOUT_MS));

      var embeddings = new ArrayList<float[]>(chunks.size());
      var weights = new int[chunks.size()];

      for (var chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
        // Weights are the segment token counts, so a 300-token and a 100-token segment contribute
        // in a 3:1 ratio.
        weights[chunkIndex] = chunks.get(chunkIndex).tokenCount();
        embeddings.add(embedding(chunks.get(chunkIndex).text()));
      }

      ret.add(EVector.normalizedWeightedAverage(embeddings, weights));

      LOGGER.debug("Embedded one text in {} context-safe segment(s).", chunks.size());
    }

    return ret;
  }

  /** Embed one already bounded segment. */
  private float[] embedding(String pText) throws LlmException {

    var response = session.postJson(
      "/v1/embeddings",
      Map.of("input", List.of(pText), "model", model.id(), "encoding_format", "float"),
      EMBEDDING_TIMEOUT_MS);
    var data = new ArrayList<JsonNode>();

    response.path("data").forEach(data::add);
    // Ordering by the reported index comes before the check, so the check sees the lowest index
    // first.
    data.sort(Comparator.comparingInt(node -> node.path("index").asInt()));

    var first = data.isEmpty() ? null : data.getFirst();

    // A single input must give exactly one entry with index 0; anything else is rejected.
    if (first == null ||
        data.size() != 1 ||
        first.path("index").asInt() != 0) {
      throw new LlmException("Unexpected llama-server embedding response.");
    }

    return embedding(first.path("embedding"));
  }

  public int dimension() {
    return model.dimension();
  }

  /** Read one embedding vector. */
  private static float[] embedding(JsonNode pEmbedding) throws LlmException {
    if (!pEmbedding.isArray()) {
      throw new LlmException("Unexpected llama-server embedding response.");
    }

    // Each JSON number is read as a double and narrowed to float, keeping the array length.
    var ret = new float[pEmbedding.size()];

    for (var i = 0; i < ret.length; i++) {
      ret[i] = (float)pEmbedding.get(i).asDouble();
    }

    return ret;
  }
}
