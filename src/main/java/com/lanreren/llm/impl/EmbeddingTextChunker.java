package com.lanreren.llm.impl;

import com.lanreren.llm.LlmException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * Splits one embedding input into text segments whose token counts fit within an explicit context limit.
 *
 * <p>This keeps each llama-server request inside the given context size.</p>
 */
@NullMarked
final class EmbeddingTextChunker {
  private EmbeddingTextChunker() {
  }

  /** Split text until a segment token counter reports that the segment fits the limit. */
  static List<Chunk> split(String pText, int pMaximumTokenCount, TokenCounter pTokenCounter)
    throws LlmException {
    var chunks = new ArrayList<Chunk>();
    var pendingSegments = new ArrayDeque<String>();

    pendingSegments.add(pText);
    while (!pendingSegments.isEmpty()) {
      var segment = pendingSegments.removeFirst();
      var tokenCount = pTokenCounter.count(segment);

      if (tokenCount <= pMaximumTokenCount) {
        chunks.add(new Chunk(segment, tokenCount));
        continue;
      }

      // Halve by UTF-16 length; e.g. 9 chars split at 4, giving parts of 4 and 5.
      var splitIndex = segment.length() / 2;

      // A single char that still exceeds the limit cannot be split further.
      if (splitIndex == 0) {
        throw new LlmException("One embedding input character exceeds the model context size.");
      }
      // Never cut between a surrogate pair; move the cut one char right instead.
      if (Character.isHighSurrogate(segment.charAt(splitIndex - 1))) {
        splitIndex++;
      }
      // A two-char segment that is one surrogate pair would leave an empty tail; stepping back two
      // gives 0 and the error below.
      if (splitIndex == segment.length()) {
        splitIndex -= 2;
      }
      if (splitIndex == 0) {
        throw new LlmException("One embedding input character exceeds the model context size.");
      }

      // Processing the first half before the second preserves the original text order.
      pendingSegments.addFirst(segment.substring(splitIndex));
      pendingSegments.addFirst(segment.substring(0, splitIndex));
    }

    // Chunks come out in text order, and the returned list is unmodifiable.
    return List.copyOf(chunks);
  }

  /** Count tokens for one candidate text segment. */
  @FunctionalInterface
  interface TokenCounter {
    /**
     * Called for every candidate segment, including each half that is split again, so cost grows
     * with the number of splits.
     */
    int count(String text) throws LlmException;
  }

  /** One text range and its token count. */
  record Chunk(String text, int tokenCount) {
  }
}
