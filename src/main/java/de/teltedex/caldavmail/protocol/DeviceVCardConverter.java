/*
 * Converts vCard 2.1 text from devices into vCard 3.0 form and returns any other input unchanged.
 * normalize joins physical lines into logical ones, handling quoted-printable soft breaks,
 * whitespace folds and base64 continuation lines, and passes each logical line to convert. convert
 * rewrites the header parameters and, for selected text properties, decodes quoted-printable
 * values in the given charset, escaping them again through decodeText. The quote-aware helpers
 * separator and splitParameters keep colons and semicolons inside double quotes from splitting a
 * line.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class DeviceVCardConverter {

    private static final Set<String> STRUCTURED =
            Set.of("N", "ADR", "ORG", "X-ANDROID-CUSTOM");
    private static final Set<String> TEXT =
            Set.of("FN", "TITLE", "ROLE", "NOTE", "EMAIL", "TEL", "NICKNAME", "URL");

    private DeviceVCardConverter() {
    }

    public static String normalize(final String input) throws Exception {
        // CRLF, CR and LF each end a line; the output always uses CRLF.
        final String[] lines = input.split("\\r\\n|\\r|\\n");
        // The match ignores only case: a version line with spaces or parameters is not recognized,
        // and the input is returned as is.
        if (Arrays.stream(lines).noneMatch(line -> line.equalsIgnoreCase("VERSION:2.1"))) {
            return input;
        }

        final StringBuilder output = new StringBuilder();
        StringBuilder physical = null;
        boolean quoted = false;
        boolean binary = false;
        for (final String rawLine : lines) {
            final boolean leadingFold = rawLine.startsWith(" ") || rawLine.startsWith("\t");
            final String continuation = leadingFold ? rawLine.substring(1) : rawLine;
            // A quoted-printable line ending in "=" is a soft break: the "=" is dropped and the
            // next line joined, so "NOTE;ENCODING=QUOTED-PRINTABLE:ab=" followed by "cd" gives
            // "...:abcd". One leading space or tab of the next line is also removed.
            if (physical != null && quoted && physical.charAt(physical.length() - 1) == '=') {
                physical.setLength(physical.length() - 1);
                physical.append(continuation);
            } else if (physical != null && (leadingFold || binary && rawLine.matches("[A-Za-z0-9+/]+={0,2}"))) {
                physical.append(continuation);
            } else if (!rawLine.isEmpty()) {
                if (physical != null) {
                    // The previous logical line is complete only once a new property begins, so it
                    // is converted here.
                    output.append(convert(physical.toString())).append("\r\n");
                }
                physical = new StringBuilder(rawLine);
                // These flags describe the property that the current logical line started with,
                // and they decide how the following lines are joined.
                quoted = quotedPrintable(rawLine);
                binary = binary(rawLine);
            }
        }
        if (physical != null) {
            output.append(convert(physical.toString())).append("\r\n");
        }
        return output.toString();
    }

    private static String convert(final String line) throws Exception {
        if (line.equalsIgnoreCase("VERSION:2.1")) {
            return "VERSION:3.0";
        }
        final int separator = separator(line, ':');
        // A line without a colon, or starting with one, has no property name and aborts the whole
        // conversion.
        if (separator < 1) {
            throw new IllegalArgumentException("Ungültiger Android-Kontakt.");
        }

        final List<String> headerParts = splitParameters(line.substring(0, separator));
        final String fullName = headerParts.get(0);
        // A group prefix stays in the output but is ignored for the property check: "item1.EMAIL"
        // is treated as EMAIL.
        final String property = fullName.substring(fullName.lastIndexOf('.') + 1)
                .toUpperCase(Locale.ROOT);
        String value = line.substring(separator + 1);
        // Only properties in TEXT or STRUCTURED are decoded; others, such as PHOTO, keep their
        // quoted-printable value and encoding parameter.
        final boolean decode = quotedPrintable(line) && (TEXT.contains(property)
                || STRUCTURED.contains(property));
        Charset charset = StandardCharsets.UTF_8;

        final List<String> parameters = new ArrayList<>();
        for (final String parameter : headerParts.subList(1, headerParts.size())) {
            if (decode && parameter.equalsIgnoreCase("ENCODING=QUOTED-PRINTABLE")) {
                continue;
            }
            if (decode && parameter.toUpperCase(Locale.ROOT).startsWith("CHARSET=")) {
                // The charset applies to the decoded bytes, and an unknown name makes
                // Charset.forName throw; without a CHARSET parameter, UTF-8 is used.
                charset = Charset.forName(parameter.substring("CHARSET=".length()).replace("\"", ""));
                continue;
            }
            if (parameter.equalsIgnoreCase("ENCODING=BASE64")) {
                // vCard 3.0 spells base64 as "b", and a bare parameter such as "HOME" becomes
                // "TYPE=HOME".
                parameters.add("ENCODING=b");
            } else if (parameter.contains("=")) {
                parameters.add(parameter);
            } else {
                parameters.add("TYPE=" + parameter);
            }
        }

        if (decode) {
            // Structured values are split at unescaped semicolons before decoding, so a semicolon
            // produced by decoding stays inside its component: "=3B" yields an escaped "\;" rather
            // than a new field.
            if (STRUCTURED.contains(property)) {
                final List<String> components = new ArrayList<>();
                int start = 0;
                for (int i = 0; i < value.length(); i++) {
                    if (value.charAt(i) == '\\') {
                        i++;
                    } else if (value.charAt(i) == ';') {
                        components.add(decodeText(value.substring(start, i), charset));
                        start = i + 1;
                    }
                }
                components.add(decodeText(value.substring(start), charset));
                value = String.join(";", components);
            } else {
                value = decodeText(value, charset);
            }
        }

        final String output = parameters.isEmpty()
                ? fullName
                : fullName + ";" + String.join(";", parameters);
        return output + ":" + value;
    }

    private static String decodeText(
            final String value,
            final Charset charset
    ) throws Exception {
        final ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        // The value is decoded to raw bytes first, and those bytes are read in the given charset
        // only afterwards.
        try (InputStream input = MimeUtility.decode(
                new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8)),
                "quoted-printable"
        )) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                decoded.write(buffer, 0, read);
            }
        }
        // A fresh decoder reports malformed bytes instead of replacing them, so invalid input
        // throws.
        final String text = charset.newDecoder()
                .decode(ByteBuffer.wrap(decoded.toByteArray()))
                .toString();
        final StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            // Existing escapes such as "\;" or "\n" are copied as pairs. A lone backslash,
            // semicolon or comma gets a backslash added, and CRLF, CR or LF each become one "\n".
            if (c == '\\' && i + 1 < text.length()
                    && "\\;,nN".indexOf(text.charAt(i + 1)) >= 0) {
                escaped.append(c).append(text.charAt(++i));
            } else if (c == '\r' || c == '\n') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                escaped.append("\\n");
            } else {
                if (c == '\\' || c == ';' || c == ',') {
                    escaped.append('\\');
                }
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private static boolean quotedPrintable(final String line) {
        return hasParameter(line, "ENCODING=QUOTED-PRINTABLE");
    }

    private static boolean binary(final String line) {
        // Both the 2.1 spelling and the 3.0 spelling of base64 count.
        return hasParameter(line, "ENCODING=BASE64") || hasParameter(line, "ENCODING=B");
    }

    private static boolean hasParameter(final String line, final String parameter) {
        final int separator = separator(line, ':');
        // The header part is uppercased before splitting, so parameter names and values match in
        // any case.
        return separator > 0
                && splitParameters(line.substring(0, separator).toUpperCase(Locale.ROOT))
                .contains(parameter);
    }

    /**
     * Double quotes toggle a flag so that semicolons inside a quoted value do not split it, and
     * the quotes stay in the parts. An empty input gives one empty part.
     */
    private static List<String> splitParameters(final String value) {
        final List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                parts.add(value.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(value.substring(start));
        return parts;
    }

    /**
     * Returns the index of the first needle outside double quotes, or -1 when there is none.
     */
    private static int separator(final String value, final char needle) {
        boolean quoted = false;
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            }
            if (!quoted && c == needle) {
                return i;
            }
        }
        return -1;
    }
}
