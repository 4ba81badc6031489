/*
 * Downloads, verifies and unpacks the llama.cpp Vulkan runtime into a cache directory keyed by the
 * configured build, then copies it into the module's target directory. Both directories are
 * stamped with a signature made from the archive URL and its SHA-256. A directory is rebuilt only
 * when that signature or llama-server.exe is missing there. Excluded DLLs are removed both by the
 * extraction filter and by a sweep before each completeness check. The cache must be ready before
 * the target is staged, because the target is copied from it.
 */
package com.lanreren.llm.impl;

import com.lanreren.util.devops.DevOpsCacheHelper;
import com.lanreren.util.helpers.FileHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import org.jspecify.annotations.NullMarked;

/**
 * Builds the native runtime once in the shared DevOps cache, then stages the backend
 * directory in the module's target directory.
 */
@NullMarked
public final class LlamaNativeBinaries {
  private static final String NATIVE_CACHE_DIRECTORY = "native_x86_64";
  private static final String NATIVE_TARGET_DIRECTORY = "native_x86_64";
  private static final String LLAMA_CPP_CACHE_DIRECTORY = "llamacpp";
  /**
   * File names are compared in lower case, so entries here must be lower case.
   */
  private static final Set<String> EXCLUDED_NATIVE_FILES = Set.of(
    "ggml-cpu-ivybridge.dll",
    "ggml-rpc.dll",
    "llama-batched-bench-impl.dll",
    "llama-bench-impl.dll",
    "llama-cli-impl.dll",
    "llama-completion-impl.dll",
    "llama-fit-params-impl.dll",
    "llama-perplexity-impl.dll",
    "llama-quantize-impl.dll");

  private LlamaNativeBinaries() {
  }

  /** Prepare all backends and return the target directory. */
  public static Path prepareAll(Path pModuleRoot, Path pCacheRoot) throws IOException {
    var llamaCpp = ModelRepository.llamaCpp();
    // For example, a cache root of ".cache" gives ".cache/native_x86_64/llamacpp/<build>".
    var cacheRoot = pCacheRoot.toAbsolutePath().normalize()
      .resolve(NATIVE_CACHE_DIRECTORY)
      .resolve(LLAMA_CPP_CACHE_DIRECTORY)
      .resolve(llamaCpp.build());
    var targetRoot = pModuleRoot.toAbsolutePath().normalize()
      .resolve("target")
      .resolve(NATIVE_TARGET_DIRECTORY)
      .resolve("llama");

    prepareRuntime(llamaCpp, cacheRoot, targetRoot);

    return targetRoot;
  }

  /** Command line entry point. */
  public static void main(String[] pArguments) throws IOException {
    if (pArguments.length != 1) {
      throw new IllegalArgumentException("Expected project path as argument");
    }

    var moduleRoot = Path.of(pArguments[0]);
    // For a module path "a/b/c/d", the root becomes "a" and the cache becomes "a/.cache".
    var root = moduleRoot.resolve("..").resolve("..").resolve("..").normalize();
    var cacheRoot = root.resolve(".cache");

    // The property is set before preparation runs, so the code called during preparation can read
    // it.
    System.setProperty("com.lanreren.root", root.toString());
    System.out.println("[INFO] Preparing llama.cpp native binaries in " + prepareAll(moduleRoot, cacheRoot));
  }

  /** Prepare the full shared runtime once and stage it into the backend directory. */
  private static void prepareRuntime(
    ModelRepository.LlamaCppDefinition pLlamaCpp,
    Path pCacheRoot,
    Path pTargetRoot) throws IOException {

    var url = pLlamaCpp.vulkanUrl();
    var sha256 = pLlamaCpp.vulkanSha256();
    // The signature ties the completeness marker to this exact URL and hash, so a changed build
    // definition forces a new extraction.
    var signature = DevOpsCacheHelper.signature(url, sha256);
    var cacheRuntime = pCacheRoot.resolve("llama").resolve("vulkan");

    // This runs before the completeness check, so a cache that is already complete still loses
    // excluded DLLs left by an earlier extraction.
    removeExcludedNativeFiles(cacheRuntime);
    if (!DevOpsCacheHelper.isComplete(
      cacheRuntime,
      "llama-server.exe",
      signature)) {

      var archive = ensureArchive(url, pCacheRoot.resolve("downloads"), sha256);

      // The directory is cleaned first, so files from a previous build do not mix with the new
      // one.
      FileHelper.cleanDirectory(cacheRuntime);
      FileHelper.extractZip(archive, cacheRuntime, LlamaNativeBinaries::isNativeFile);
      if (!Files.exists(cacheRuntime.resolve("llama-server.exe"))) {
        throw new IOException("llama-server.exe was not found in " + archive);
      }
      DevOpsCacheHelper.markComplete(cacheRuntime, signature);
    }

    // Delete a leftover "cpu" target directory.
    var obsoleteCpuTarget = pTargetRoot.resolve("cpu");
    if (Files.exists(obsoleteCpuTarget)) {
      try (Stream<Path> paths = Files.walk(obsoleteCpuTarget)) {
        // Paths are visited in reverse order so children are deleted before their parent
        // directories.
        for (var path : paths.sorted(Comparator.reverseOrder()).toList()) {
          Files.delete(path);
        }
      }
    }

    var targetRuntime = BackendSupport.workingDirectory(Backend.VULKAN, pTargetRoot);
    removeExcludedNativeFiles(targetRuntime);
    if (!DevOpsCacheHelper.isComplete(
      targetRuntime,
      "llama-server.exe",
      signature)) {

      // Staging copies the whole cache runtime and then writes its own marker with the same
      // signature.
      FileHelper.cleanDirectory(targetRuntime);
      FileHelper.copyDirectory(
        cacheRuntime,
        targetRuntime,
        source -> source.getFileName().toString().equals(".complete"));
      DevOpsCacheHelper.markComplete(targetRuntime, signature);
    }

    // This final check runs even when staging was skipped, so a marker without the executable
    // still fails.
    if (!Files.exists(BackendSupport.executable(Backend.VULKAN, pTargetRoot))) {
      throw new IOException("Missing llama-server executable after native preparation: " + targetRuntime);
    }
  }

  /** Remove excluded DLLs before completeness checks and staging. */
  private static void removeExcludedNativeFiles(Path pDirectory) throws IOException {
    if (!Files.isDirectory(pDirectory)) {
      return;
    }

    try (Stream<Path> paths = Files.walk(pDirectory)) {
      for (var path : paths.filter(Files::isRegularFile).toList()) {
        if (EXCLUDED_NATIVE_FILES.contains(
          path.getFileName().toString().toLowerCase(Locale.ROOT))) {
          Files.delete(path);
        }
      }
    }
  }

  /** Download the archive only when the cached copy is missing or invalid. */
  private static Path ensureArchive(
    String pUrl,
    Path pDownloadDirectory,
    String pSha256) throws IOException {

    // The archive is stored under the last path segment of the URL.
    var file = pUrl.substring(pUrl.lastIndexOf('/') + 1);
    var ret = pDownloadDirectory.resolve(file);

    if (Files.exists(ret)) {
      try {
        // A cached archive whose hash does not match is deleted and downloaded again.
        FileHelper.verifySha256(ret, pSha256);
        return ret;
      }
      catch (IOException pException) {
        Files.delete(ret);
      }
    }

    System.out.println("Downloading " + pUrl);
    FileHelper.downloadFileHeadless(5, pUrl, ret, pSha256);

    return ret;
  }

  /** Extract the executable, its colocated DLLs, and common attribution files. */
  static boolean isNativeFile(String pFileName) {
    var fileName = pFileName.toLowerCase(Locale.ROOT);

    // Exclusion wins over the other rules, so "GGML-RPC.DLL" is rejected, while "LICENSE-curl.txt"
    // and "llama-server.exe" are accepted.
    return !EXCLUDED_NATIVE_FILES.contains(fileName) &&
           (fileName.equals("llama-server.exe") ||
            fileName.endsWith(".dll") ||
            fileName.startsWith("license") ||
            fileName.startsWith("notice") ||
            fileName.startsWith("copying"));
  }

}
