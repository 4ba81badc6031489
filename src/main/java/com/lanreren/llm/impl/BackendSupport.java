package com.lanreren.llm.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NullMarked;

/** Windows helpers for the prepared llama.cpp backends. */
@NullMarked
public final class BackendSupport {
  private static final String NATIVE_DIRECTORY = "vulkan";
  private static final long DETECTION_TIMEOUT_SECONDS = 10;

  private BackendSupport() {
  }

  /** Resolve one executable from the prepared target runtime. */
  public static Path executable(Backend pBackend, Path pLlamaRoot) {
    return workingDirectory(pBackend, pLlamaRoot).resolve("llama-server.exe");
  }

  /** All backends share one directory. */
  public static Path workingDirectory(Backend pBackend, Path pLlamaRoot) {
    // The backend argument is not used, so CPU and VULKAN both resolve to the "vulkan" directory.
    return pLlamaRoot.resolve(NATIVE_DIRECTORY);
  }

  /** Detect whether a backend is both installed and usable on the current Windows machine. */
  static boolean isAvailable(Backend pBackend, Path pLlamaRoot) {
    Path server = executable(pBackend, pLlamaRoot);

    if (!Files.isRegularFile(server)) {
      return false;
    }

    // CPU needs only the executable to exist; no device probe is run.
    if (pBackend == Backend.CPU) {
      return true;
    }

    try {
      var process = new ProcessBuilder(server.toString(), "--list-devices")
        .directory(workingDirectory(pBackend, pLlamaRoot).toFile())
        .redirectErrorStream(true)
        .start();

      // A probe still running after ten seconds is killed and counts as unavailable.
      if (!process.waitFor(DETECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        process.destroyForcibly();
        return false;
      }

      var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

      // Usable only when the probe exits with 0 and some line, after stripping, starts with
      // "Vulkan".
      return process.exitValue() == 0 &&
             output.lines()
                   .map(String::strip)
                   .anyMatch(line -> line.startsWith("Vulkan"));
    }
    catch (InterruptedException pException) {
      // Restore the interrupt flag so callers can still see the interruption.
      Thread.currentThread().interrupt();
      return false;
    }
    catch (IOException | RuntimeException pException) {
      return false;
    }
  }
}
