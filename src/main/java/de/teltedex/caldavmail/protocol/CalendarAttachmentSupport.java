package de.teltedex.caldavmail.protocol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decodes and validates calendar attachment payloads.
 */
public final class CalendarAttachmentSupport {
  /** Largest calendar attachment accepted, in bytes. */
  public static final int MAX_BYTES = 5 * 1024 * 1024;
  private CalendarAttachmentSupport() {}
  /**
   * Decodes Base64 and verifies the requested size before an attachment
   * reaches callers. The encoded length is bounded before decoding so an
   * oversized payload cannot force a large allocation.
   */
  public static byte[] decode(String data, int expectedSize) {
    // Base64 of n bytes is ceil(n/3)*4 characters, so 5 MiB (5242880 bytes) allows at most 6990508
    // characters. A null data string throws NullPointerException here.
    if (expectedSize < 0 || expectedSize > MAX_BYTES
        || data.length() > ((MAX_BYTES + 2) / 3) * 4) {
      throw new IllegalArgumentException("Terminanhang ist zu groß.");
    }
    // The basic decoder rejects line breaks and other characters outside the Base64 alphabet with
    // IllegalArgumentException.
    byte[] result = Base64.getDecoder().decode(data);
    // The decoded length must equal expectedSize exactly. An empty string with expected size 0
    // passes.
    if (result.length != expectedSize) {
      throw new IllegalArgumentException(
          "Die Größe des Terminanhangs stimmt nicht mit dem Inhalt überein.");
    }
    return result;
  }
  /**
   * Produces a stable hex identifier for an attachment from a keyed digest
   * of its content.
   */
  public static String blobId(String userId, String base64, String vaultKey)
      throws Exception {
    // Different purpose labels keep blob ids and team file keys apart for the same scope, content
    // and key.
    byte[] digest = keyedDigest("morga-calendar-attachment-v1", userId,
        base64, vaultKey);
    StringBuilder result = new StringBuilder();
    for (byte value : digest) {
      // Masking avoids sign extension of negative bytes. The 32-byte digest gives 64 lowercase hex
      // characters.
      result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    }
    return result.toString();
  }
  /**
   * Derives a key for one team calendar file, Base64 encoded.
   */
  public static String teamFileKey(String calendarId, String base64,
      String vaultKey) throws Exception {
    byte[] key = keyedDigest("morga-team-calendar-file-key-v1", calendarId,
        base64, vaultKey);
    try {
      return Base64.getEncoder().encodeToString(key);
    } finally {
      // Clears the raw key bytes once they are encoded. The returned string is unaffected.
      java.util.Arrays.fill(key, (byte) 0);
    }
  }
  private static byte[] keyedDigest(String purpose, String scope,
      String base64, String vaultKey) throws Exception {
    // HMAC-SHA256 over purpose and scope, then the ASCII content.
    Mac mac = Mac.getInstance("HmacSHA256");
    // vaultKey must be valid Base64 that decodes to exactly 32 bytes. Invalid Base64 throws before
    // the try block.
    byte[] key = Base64.getDecoder().decode(vaultKey);
    try {
      if (key.length != 32) {
        throw new IllegalArgumentException("Ungültiger Tresorschlüssel.");
      }
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      // NUL separators keep "a"+"bc" distinct from "ab"+"c", as long as neither value contains
      // NUL.
      mac.update((purpose + "\0" + scope + "\0")
          .getBytes(StandardCharsets.UTF_8));
      // The Base64 text is hashed, not the decoded bytes, so two encodings of the same bytes give
      // different results.
      return mac.doFinal(base64.getBytes(StandardCharsets.US_ASCII));
    } finally {
      java.util.Arrays.fill(key, (byte) 0);
    }
  }
}
