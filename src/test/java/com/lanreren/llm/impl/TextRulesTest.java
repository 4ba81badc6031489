/*
 * Checks rules that need no running server. The first test covers how bestModel chooses from four
 * memory figures and two flags. The second covers the request map that completionPayload builds
 * for a model, and the third covers the checks on thinking settings when a definition is built.
 * definition() fixes every argument except thinking, mode, budget and dropping an empty system
 * message. model() wraps it with mode "off" and no budget, a pairing accepted whether or not
 * thinking is set.
 */
package com.lanreren.llm.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanreren.llm.LlmException;
import com.lanreren.llm.LlmSelection;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;

class TextRulesTest {
  /**
   * 1 GiB is 2^30 bytes. The long type keeps 16 * GIB, which is 17179869184, from overflowing an
   * int.
   */
  private static final long GIB = 1L << 30;

  private static ModelRepository.TextModelDefinition definition(boolean pThinking, String pMode,
    @Nullable Integer pBudget, boolean pOmitEmptySystemMessage) {
    return new ModelRepository.TextModelDefinition("m", "M", "m.gguf", "file:m.gguf", "", 1, 256, 0.7, 0.8, 0, 20,
      1.0, PromptFormat.QWEN_CHATML, pOmitEmptySystemMessage, pThinking, pMode, pBudget);
  }

  private static LlmTextModel model(boolean pThinking, boolean pOmitEmptySystemMessage) {
    return new LlmTextModel(definition(pThinking, "off", null, pOmitEmptySystemMessage));
  }

  @Test
  void bestModelFitsMemoryAndDevice() {
    // Across these cases, GENERATIVE_HIGH appears only with 16 GiB in the third figure, 4 GiB in
    // the fourth and both flags true. With 3 GiB in the fourth figure, or either flag false, the
    // choice falls to GENERATIVE_LOW.
    assertEquals(LlmSelection.NONE, LlmSelection.bestModel(4 * GIB, 8 * GIB, 4 * GIB, 0, false, false));
    assertEquals(LlmSelection.GENERATIVE_LOW, LlmSelection.bestModel(4 * GIB, 8 * GIB, 8 * GIB, 8 * GIB, true, true));
    assertEquals(LlmSelection.GENERATIVE_HIGH, LlmSelection.bestModel(4 * GIB, 8 * GIB, 16 * GIB, 4 * GIB, true, true));
    assertEquals(LlmSelection.GENERATIVE_LOW, LlmSelection.bestModel(4 * GIB, 8 * GIB, 16 * GIB, 3 * GIB, true, true));
    assertEquals(LlmSelection.GENERATIVE_LOW, LlmSelection.bestModel(4 * GIB, 8 * GIB, 16 * GIB, 4 * GIB, false, true));
    assertEquals(LlmSelection.GENERATIVE_LOW, LlmSelection.bestModel(4 * GIB, 8 * GIB, 16 * GIB, 4 * GIB, true, false));
  }

  @Test
  void completionPayloadFollowsTheModel() throws LlmException {
    // A blank " " system text counts as empty and is dropped. A model without thinking gets the
    // ChatML stop words and no template arguments.
    var omitted = LlamaTextGenerator.completionPayload(model(false, true), " ", "Stop.", 64, false);
    assertEquals(List.of(Map.of("role", "user", "content", "Stop.")), omitted.get("messages"));
    assertEquals(PromptFormat.QWEN_CHATML.stopWords(), omitted.get("stop"));
    assertFalse(omitted.containsKey("chat_template_kwargs"));

    // A model that keeps empty system messages sends " " unchanged. With thinking requested,
    // enable_thinking goes in the template arguments and no stop list is sent.
    var kept = LlamaTextGenerator.completionPayload(model(true, false), " ", "Stop.", 64, true);
    assertEquals(List.of(Map.of("role", "system", "content", " "), Map.of("role", "user", "content", "Stop.")),
      kept.get("messages"));
    assertEquals(Map.of("enable_thinking", true), kept.get("chat_template_kwargs"));
    assertFalse(kept.containsKey("stop"));

    // The empty system text is allowed here because it is dropped, so the refusal comes from the
    // blank user request. The next two cases refuse a limit of 0 and a thinking request to a model
    // without thinking.
    assertThrows(LlmException.class, () -> LlamaTextGenerator.completionPayload(model(true, true), "", " ", 64, false));
    assertThrows(LlmException.class, () -> LlamaTextGenerator.completionPayload(model(true, true), "", "Stop.", 0, false));
    assertThrows(LlmException.class, () -> LlamaTextGenerator.completionPayload(model(false, true), "", "Stop.", 64, true));
  }

  @Test
  void thinkingSettingsAreChecked() {
    assertEquals(512, definition(true, "on", 512, true).thinkingReasoningBudget());
    // The mode is compared case-sensitively, so "On" is rejected while "on" is accepted.
    assertThrows(IllegalArgumentException.class, () -> definition(true, "On", 512, true));
    assertThrows(IllegalArgumentException.class, () -> definition(false, "on", 512, true));
    // A budget of 0 is rejected, and so is any budget while the mode is "off".
    assertThrows(IllegalArgumentException.class, () -> definition(true, "on", 0, true));
    assertThrows(IllegalArgumentException.class, () -> definition(true, "off", 512, true));
  }
}
