/*
 * Stages the native llama runtime from a module directory through a cache directory and checks the
 * contents of the vulkan folder. A second run, with the staged marker removed, must copy what the
 * cache holds without extracting again. An archive whose digest no longer matches must be fetched
 * again and re-extracted, which drops files added to the cache.
 */
package com.lanreren.llm.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LlamaNativeBinariesTest {

  @Test
  void stagesTheRuntimeThroughItsCache(@TempDir Path pModule, @TempDir Path pCache) throws IOException {
    var staged = LlamaNativeBinaries.prepareAll(pModule, pCache).resolve("vulkan");
    try (var files = Files.list(staged)) {
      assertEquals(Set.of(".complete", "llama-server.exe", "ggml-vulkan.dll", "LICENSE-llama.txt"),
        files.map(path -> path.getFileName().toString()).collect(Collectors.toSet()));
    }

    // A second run stages what the cache holds, without extracting again.
    var cacheRuntime = pCache.resolve("native_x86_64/llamacpp/stand-in/llama/vulkan");
    // A file present only in the cache shows whether the next run copies from the cache.
    Files.writeString(cacheRuntime.resolve("cached.dll"), "cached");
    // Deleting .complete from the staged folder makes the next prepareAll stage again.
    Files.delete(staged.resolve(".complete"));
    LlamaNativeBinaries.prepareAll(pModule, pCache);
    assertTrue(Files.exists(staged.resolve("cached.dll")));

    // A cached archive whose digest no longer matches is fetched again.
    var archive = pCache.resolve("native_x86_64/llamacpp/stand-in/downloads/llama-stand-in.zip");
    Files.writeString(archive, "damaged");
    // Removing the cache's own .complete makes prepareAll check the archive and extract again.
    Files.delete(cacheRuntime.resolve(".complete"));
    LlamaNativeBinaries.prepareAll(pModule, pCache);
    // A mismatch of -1 means the archive is again byte-identical to the reference archive.
    assertEquals(-1, Files.mismatch(archive, Path.of("stubs/llama-stand-in.zip")));
    // cached.dll is gone, so the runtime was extracted afresh.
    assertFalse(Files.exists(cacheRuntime.resolve("cached.dll")));
  }
}
