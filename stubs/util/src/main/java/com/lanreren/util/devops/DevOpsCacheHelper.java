package com.lanreren.util.devops;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.jspecify.annotations.NullMarked;

/** Stand-in for the maker's cache helper: marks a prepared directory complete for one signature. */
@NullMarked
public final class DevOpsCacheHelper {
  private static final String MARKER = ".complete";

  private DevOpsCacheHelper() {
  }

  /** A stable SHA-256 digest of the given parts. */
  public static String signature(String... pParts) {
    try {
      var digest = MessageDigest.getInstance("SHA-256");
      for (var part : pParts) {
        digest.update(part.getBytes(StandardCharsets.UTF_8));
        digest.update((byte)0);
      }
      return HexFormat.of().formatHex(digest.digest());
    }
    catch (NoSuchAlgorithmException pException) {
      throw new IllegalStateException(pException);
    }
  }

  /** True when the required file is present and the marker holds the signature. */
  public static boolean isComplete(Path pDirectory, String pRequiredFile, String pSignature) throws IOException {
    var marker = pDirectory.resolve(MARKER);
    return Files.isRegularFile(pDirectory.resolve(pRequiredFile)) &&
           Files.isRegularFile(marker) &&
           Files.readString(marker).strip().equals(pSignature);
  }

  /** Write the marker holding the signature. */
  public static void markComplete(Path pDirectory, String pSignature) throws IOException {
    Files.createDirectories(pDirectory);
    Files.writeString(pDirectory.resolve(MARKER), pSignature);
  }
}
