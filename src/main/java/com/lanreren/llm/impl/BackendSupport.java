package com.lanreren.llm.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Windows helpers for the prepared llama.cpp backends. */
@NullMarked
public final class BackendSupport {
  private static final String NATIVE_DIRECTORY = "vulkan";
  private static final long DETECTION_TIMEOUT_SECONDS = 10;
  private static final Pattern MEMORY = Pattern.compile("\\((\\d+) MiB");

  private BackendSupport() {
  }

  /** A Vulkan device's memory and whether it is dedicated rather than integrated. */
  record VulkanDevice(long memoryBytes, boolean dedicated) {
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

    return deviceLines(pLlamaRoot).stream().anyMatch(line -> line.startsWith("Vulkan"));
  }

  /** The first Vulkan device that the probe lists, or null when there is none. */
  static @Nullable VulkanDevice vulkanDevice(Path pLlamaRoot) {
    var lines = deviceLines(pLlamaRoot);
    var device = lines.stream().filter(line -> line.startsWith("Vulkan")).findFirst();

    if (device.isEmpty()) {
      return null;
    }

    var memory = MEMORY.matcher(device.get());

    // ggml_vulkan reports "uma: 0" for a device with its own memory.
    return new VulkanDevice(
      memory.find() ? Long.parseLong(memory.group(1)) * 1024 * 1024 : 0,
      lines.stream().anyMatch(line -> line.startsWith("ggml_vulkan: 0 =") && line.contains("uma: 0")));
  }

  /** The stripped output lines of `llama-server --list-devices`, empty when the probe fails. */
  private static List<String> deviceLines(Path pLlamaRoot) {
    try {
      var process = new ProcessBuilder(executable(Backend.VULKAN, pLlamaRoot).toString(), "--list-devices")
        .directory(workingDirectory(Backend.VULKAN, pLlamaRoot).toFile())
        .redirectErrorStream(true)
        .start();

      // A probe still running after ten seconds is killed and counts as unavailable.
      if (!process.waitFor(DETECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        process.destroyForcibly();
        return List.of();
      }

      var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

      // Usable only when the probe exits with 0.
      return process.exitValue() == 0 ? output.lines().map(String::strip).toList() : List.of();
    }
    catch (InterruptedException pException) {
      // Restore the interrupt flag so callers can still see the interruption.
      Thread.currentThread().interrupt();
      return List.of();
    }
    catch (IOException | RuntimeException pException) {
      return List.of();
    }
  }
}
