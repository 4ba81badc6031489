/*
 * Runs the shared embedding generator from LlmFactory with a temporary models directory set once
 * for the class. It checks the vector size of 16, a null result for blank text, that texts sharing
 * more words score higher, and that the llama root property decides isSufficientForEmbeddings. It
 * also checks that a long text is embedded in segments into one vector. Finally,
 * EmbeddingTextChunker must split text by a token counter without breaking surrogate pairs, and
 * fail when a single character is over the limit.
 */
package com.lanreren.llm.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanreren.llm.EVector;
import com.lanreren.llm.LlmException;
import com.lanreren.llm.LlmFactory;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmbeddingTest {
  /**
   * One token per code point, so the limits in these tests count characters and a surrogate pair
   * counts once.
   */
  private static final EmbeddingTextChunker.TokenCounter CODE_POINTS = text -> text.codePointCount(0, text.length());

  @TempDir
  static Path models;

  @BeforeAll
  static void useTemporaryModels() {
    // Set before any test, since LlmFactoryImpl reads the property on each call and the embedding
    // server starts on the first embed.
    System.setProperty("com.lanreren.llm.modelsDirectory", models.toString());
  }

  private static EVector vector(float @Nullable [] pValues) {
    return EVector.of(Objects.requireNonNull(pValues));
  }

  @Test
  void embedsTextsNearByTheirWords(@TempDir Path pEmptyRoot) throws LlmException {
    var generator = LlmFactory.INSTANCE.embeddingGenerator();
    assertTrue(generator.isSufficientForEmbeddings());
    assertEquals(16, generator.embeddingDimension());

    var vectors = generator.embed(List.of(
      "The pump shall stop at night.", " ", "The pump shall stop at noon.", "Reports are printed weekly."));
    // A whitespace-only text gets null instead of a vector, while the list keeps its positions.
    assertNull(vectors.get(1));
    assertEquals(16, Objects.requireNonNull(vectors.get(0)).length);
    assertTrue(EVector.cosineSimilarity(vector(vectors.get(0)), vector(vectors.get(2))) >
               EVector.cosineSimilarity(vector(vectors.get(0)), vector(vectors.get(3))));

    // An empty directory holds no binaries, so the check fails; finally restores stubs/llama so
    // later tests find the binaries.
    System.setProperty("com.lanreren.llm.llamaRoot", pEmptyRoot.toString());
    try {
      assertFalse(generator.isSufficientForEmbeddings());
    }
    finally {
      System.setProperty("com.lanreren.llm.llamaRoot", "stubs/llama");
    }
  }

  @Test
  void embedsATextLongerThanTheContextInSegments() throws LlmException {
    // Twenty copies of a 43-character sentence, 860 characters in all.
    var text = "The pump shall stop when the tank is full. ".repeat(20);
    var vector = vector(LlmFactory.INSTANCE.embeddingGenerator().embed(text));
    assertEquals(16, vector.length());
    // A self-similarity of 1 shows the combined vector is non-zero and has no NaN values.
    assertEquals(1.0, EVector.cosineSimilarity(vector, vector), 1e-5);
  }

  @Test
  void splitsBySizeAndKeepsCharactersWhole() throws LlmException {
    // With a limit of 3 the split gives ab, cd, ef, ghi, with counts 2, 2, 2, 3, none over the
    // limit.
    var chunks = EmbeddingTextChunker.split("abcdefghi", 3, CODE_POINTS);
    assertEquals(List.of("ab", "cd", "ef", "ghi"), chunks.stream().map(EmbeddingTextChunker.Chunk::text).toList());
    assertEquals(List.of(2, 2, 2, 3), chunks.stream().map(EmbeddingTextChunker.Chunk::tokenCount).toList());

    assertEquals(List.of("\uD83D\uDE00", "a"),
      EmbeddingTextChunker.split("\uD83D\uDE00a", 1, CODE_POINTS).stream().map(EmbeddingTextChunker.Chunk::text).toList());
    // A counter that reports 2 for any text can never fit a limit of 1, so split throws for plain
    // and surrogate-pair text alike.
    assertThrows(LlmException.class, () -> EmbeddingTextChunker.split("ab", 1, text -> 2));
    assertThrows(LlmException.class, () -> EmbeddingTextChunker.split("\uD83D\uDE00", 1, text -> 2));
  }
}
