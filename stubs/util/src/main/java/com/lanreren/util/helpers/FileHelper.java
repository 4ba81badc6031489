package com.lanreren.util.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.function.Predicate;
import java.util.zip.ZipInputStream;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Stand-in for the maker's file helper: only the members that com.lanreren.llm calls. */
@NullMarked
public final class FileHelper {
  private FileHelper() {
  }

  /** Empty a directory, creating it when missing. */
  public static void cleanDirectory(Path pDirectory) throws IOException {
    if (Files.isDirectory(pDirectory)) {
      try (var paths = Files.walk(pDirectory)) {
        for (var path : paths.sorted(Comparator.reverseOrder()).toList()) {
          if (!path.equals(pDirectory)) {
            Files.delete(path);
          }
        }
      }
    }
    Files.createDirectories(pDirectory);
  }

  /** Write each file entry whose file name passes the filter into the directory. */
  public static void extractZip(Path pZip, Path pDirectory, Predicate<String> pFileNameFilter) throws IOException {
    Files.createDirectories(pDirectory);
    try (var zip = new ZipInputStream(Files.newInputStream(pZip))) {
      for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        var fileName = Path.of(entry.getName()).getFileName();
        if (!entry.isDirectory() && fileName != null && pFileNameFilter.test(fileName.toString())) {
          Files.copy(zip, pDirectory.resolve(fileName.toString()), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /** Copy a tree, without what the predicate names, keeping file attributes. */
  public static void copyDirectory(Path pSource, Path pTarget, Predicate<Path> pExcluded) throws IOException {
    try (var paths = Files.walk(pSource)) {
      for (var path : paths.filter(pExcluded.negate()).toList()) {
        var target = pTarget.resolve(pSource.relativize(path).toString());
        if (Files.isDirectory(path)) {
          Files.createDirectories(target);
        }
        else {
          Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
      }
    }
  }

  /** Throw when the file's SHA-256 differs; a blank digest is not checked. */
  public static void verifySha256(Path pFile, String pSha256) throws IOException {
    if (pSha256.isBlank()) {
      return;
    }
    try (var input = Files.newInputStream(pFile)) {
      var actual = sha256(input);
      if (!actual.equalsIgnoreCase(pSha256.strip())) {
        throw new IOException("SHA-256 mismatch for " + pFile + ": expected " + pSha256 + ", got " + actual);
      }
    }
  }

  /** Download with that many attempts, verify and move the file into place. */
  public static void downloadFileHeadless(int pAttempts, String pUrl, Path pTarget, String pSha256) throws IOException {
    download(pAttempts, pUrl, pTarget, pSha256, null);
  }

  /** Resolve a verified copy, reporting download progress under the label on standard output. */
  public static Path resolveRemoteFile(int pAttempts, String pUrl, String pFileName, @Nullable Path pBundledDirectory,
    Path pDirectory, String pSha256, String pLabel) throws IOException {
    return resolve(pAttempts, pUrl, pFileName, pBundledDirectory, pDirectory, pSha256, pLabel);
  }

  /** Resolve a verified copy without progress output. */
  public static Path resolveRemoteFileHeadless(int pAttempts, String pUrl, String pFileName,
    @Nullable Path pBundledDirectory, Path pDirectory, String pSha256, String pLabel) throws IOException {
    return resolve(pAttempts, pUrl, pFileName, pBundledDirectory, pDirectory, pSha256, null);
  }

  private static Path resolve(int pAttempts, String pUrl, String pFileName, @Nullable Path pBundledDirectory,
    Path pDirectory, String pSha256, @Nullable String pLabel) throws IOException {
    for (var directory : pBundledDirectory == null ? new Path[] { pDirectory } : new Path[] { pBundledDirectory, pDirectory }) {
      var file = directory.resolve(pFileName);
      if (Files.isRegularFile(file)) {
        try {
          verifySha256(file, pSha256);
          return file;
        }
        catch (IOException pException) {
          // An unverified copy is downloaded again.
        }
      }
    }
    var ret = pDirectory.resolve(pFileName);
    download(pAttempts, pUrl, ret, pSha256, pLabel);
    return ret;
  }

  @SuppressWarnings("deprecation")
  private static void download(int pAttempts, String pUrl, Path pTarget, String pSha256, @Nullable String pLabel)
    throws IOException {
    var directory = pTarget.toAbsolutePath().getParent();
    Files.createDirectories(directory);
    @Nullable IOException failure = null;
    for (var attempt = 1; attempt <= pAttempts; attempt++) {
      var temporary = Files.createTempFile(directory, pTarget.getFileName().toString(), ".part");
      try {
        if (pLabel != null) {
          System.out.println(pLabel + ": downloading " + pUrl);
        }
        try (var input = new URL(pUrl).openStream()) {
          var size = Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING);
          if (pLabel != null) {
            System.out.println(pLabel + ": " + size + " bytes downloaded");
          }
        }
        verifySha256(temporary, pSha256);
        Files.move(temporary, pTarget, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return;
      }
      catch (IOException pException) {
        failure = pException;
      }
      finally {
        Files.deleteIfExists(temporary);
      }
    }
    throw new IOException("Unable to download " + pUrl, failure);
  }

  private static String sha256(InputStream pInput) throws IOException {
    try {
      var digest = new DigestInputStream(pInput, MessageDigest.getInstance("SHA-256"));
      digest.transferTo(OutputStream.nullOutputStream());
      return HexFormat.of().formatHex(digest.getMessageDigest().digest());
    }
    catch (NoSuchAlgorithmException pException) {
      throw new IllegalStateException(pException);
    }
  }
}
