/*
 * Validates note images from two sources: a stream read fully up to a 5 MiB cap, and a data URI
 * that is length-checked, matched against a strict pattern, Base64-decoded and checked for leading
 * bytes fitting its declared type. Both reject bad input with IllegalArgumentException.
 */
package de.teltedex.caldavmail.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class NoteImageSupport {
    /**
     * 5 * 1024 * 1024 bytes, shared by stream reads and decoded data URIs.
     */
    private static final int MAX_IMAGE_BYTES = 5242880;

    private NoteImageSupport() {}

    public static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int read;
        while ((read = input.read(buffer)) >= 0) {
            // Checked before each write, so exactly 5,242,880 bytes pass and one more throws; the
            // stream is read to its end and not closed here.
            if (output.size() + read > MAX_IMAGE_BYTES) throw new IllegalArgumentException("Notizbilder dürfen höchstens 5 MB groß sein.");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    public static byte[] decode(String value) {
        // Base64 of 5,242,880 bytes is 6,990,508 characters; with the 23-character
        // "data:image/jpeg;base64," prefix that is 6,990,531, under the 7,000,000 cap. The pattern
        // must match the whole string and allows no whitespace.
        if (value == null || value.length() > 7000000
                || !value.matches("data:image/(png|jpeg|gif|webp);base64,[A-Za-z0-9+/]+={0,2}")) {
            throw new IllegalArgumentException("Ungültiges Notizbild.");
        }
        // The text between the prefix and the first ';', e.g. "png".
        String format = value.substring("data:image/".length(), value.indexOf(';'));
        // A payload length the decoder cannot accept still throws IllegalArgumentException here.
        byte[] bytes = Base64.getDecoder().decode(value.substring(value.indexOf(',') + 1));
        if (bytes.length == 0 || bytes.length > MAX_IMAGE_BYTES) throw new IllegalArgumentException("Notizbilder dürfen höchstens 5 MB groß sein.");
        // Leading bytes must fit the declared type, so GIF data labelled image/png is rejected.
        boolean matches = switch (format) {
            case "png" -> bytes.length >= 24 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G' && bytes[4] == 13 && bytes[5] == 10 && bytes[6] == 26 && bytes[7] == 10;
            case "jpeg" -> bytes.length >= 4 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 && (bytes[2] & 0xff) == 0xff;
            case "gif" -> bytes.length >= 10 && new String(bytes, 0, 6, java.nio.charset.StandardCharsets.US_ASCII).matches("GIF8[79]a");
            case "webp" -> bytes.length >= 16 && new String(bytes, 0, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("RIFF")
                    && new String(bytes, 8, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("WEBP");
            default -> false;
        };
        if (!matches) throw new IllegalArgumentException("Bildinhalt und Bildtyp passen nicht zusammen.");
        return bytes;
    }
}
