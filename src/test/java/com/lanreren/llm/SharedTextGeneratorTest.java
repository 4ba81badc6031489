/*
 * Drives the shared generator end to end with the models directory in a temporary folder. An
 * access for the low selection completes a prompt, and switching to the high selection with
 * thinking on gives an answer starting with <think>, while only one child process stays alive.
 * After shutdown no children remain, and both a new access and calls through an old access fail
 * with LlmException.
 */
package com.lanreren.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Alone in its class: shutdown() is final for the JVM, and each test class gets its own. */
class SharedTextGeneratorTest {

  private static long servers() {
    // Counts the live child processes of this JVM, which the test takes as the number of running
    // servers.
    return ProcessHandle.current().children().filter(ProcessHandle::isAlive).count();
  }

  @Test
  void servesOneSelectionAtATimeUntilShutdown(@TempDir Path pModels) throws Exception {
    System.setProperty("com.lanreren.llm.modelsDirectory", pModels.toString());
    var request = Prompt.of("The pump shall stop.");

    var low = SharedTextGenerator.INSTANCE.access(LlmSelection.GENERATIVE_LOW);
    assertEquals("stand-in-low", low.runtimeInfo().modelId());
    assertTrue(low.complete(Prompt.of(""), request, Locale.ENGLISH, 64, false, false, null).endsWith("stop."));

    var high = SharedTextGenerator.INSTANCE.access(LlmSelection.GENERATIVE_HIGH);
    var thought = high.complete(Prompt.of(""), request, Locale.ENGLISH, 64, true, false, null);
    assertTrue(thought.startsWith("<think>"), thought);
    // Still 1 after the high selection, so the low server was replaced rather than kept alongside
    // it.
    assertEquals(1, servers());

    // The earlier low access works again with still one server alive.
    assertEquals(4, low.countTokens("The pump stops."));
    assertEquals(1, servers());

    SharedTextGenerator.INSTANCE.shutdown();
    assertEquals(0, servers());
    assertThrows(LlmException.class, () -> SharedTextGenerator.INSTANCE.access(LlmSelection.GENERATIVE_LOW));
    assertThrows(LlmException.class, () -> low.countTokens("The pump stops."));
  }
}
