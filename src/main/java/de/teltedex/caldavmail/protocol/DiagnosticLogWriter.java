/*
 * Appends sanitized one-line diagnostic entries to morga.log in a given directory, rotating it
 * into morga.log.1 and morga.log.2 once it would pass 1 MiB, and builds a sanitized report from
 * those files, oldest first. A file extended-until.txt holds an epoch-millisecond deadline; while
 * that deadline lies in the future, entries flagged extendedOnly are written too. Every public
 * instance method is synchronized on the writer, so appends, rotation, clearing and report reads
 * on one instance never interleave.
 */
package de.teltedex.caldavmail.protocol;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class DiagnosticLogWriter {

    /**
     * Cap for morga.log alone (1,048,576 bytes), so the current file and two archives together
     * stay near 3 MiB.
     */
    private static final long MAX_FILE_BYTES = 1024L * 1024L;
    /**
     * Number of archives kept; morga.log.1 is the newest and morga.log.2 the oldest.
     */
    private static final int ARCHIVE_COUNT = 2;
    /**
     * Group 1 is the keyword and group 2 the separator with an optional Bearer or Basic scheme;
     * group 3 is the value up to whitespace, comma or semicolon, so 'Authorization: Bearer abc'
     * becomes 'Authorization: Bearer ***'.
     */
    private static final Pattern SECRET = Pattern.compile(
            "(?i)(password|passwort|token|authorization|secret|credential)(\\s*[:=]\\s*(?:(?:bearer|basic)\\s+)?)([^\\s,;]+)");
    private static final Pattern EMAIL = Pattern.compile(
            "(?i)(?<![A-Z0-9._%+-])[A-Z0-9._%+-]+@([A-Z0-9.-]+\\.[A-Z]{2,})(?![A-Z0-9._%+-])");
    /**
     * Group 1 keeps scheme, host and path; everything from the question mark up to the next
     * whitespace is masked.
     */
    private static final Pattern URL_QUERY = Pattern.compile(
            "(https?://[^\\s?]+)\\?[^\\s]+", Pattern.CASE_INSENSITIVE);

    private final File directory;
    private final File currentLog;
    private final File extendedUntilFile;

    public DiagnosticLogWriter(File directory) {
        this.directory = directory;
        currentLog = new File(directory, "morga.log");
        extendedUntilFile = new File(directory, "extended-until.txt");
    }

    /**
     * Swallows every failure so that logging never interrupts callers. The rotation check runs
     * before the file is opened for appending, so a line that would pass the cap goes into a fresh
     * morga.log.
     */
    public synchronized void log(String level, String event, String message, Throwable error, boolean extendedOnly) {
        if (extendedOnly && !isExtendedEnabled()) {
            return;
        }
        try {
            ensureDirectory();
            String line = formatLine(level, event, message, error);
            // Adds two bytes for the line separator, enough for a one- or two-byte separator; a
            // 1,048,000-byte log plus a 600-byte line gives 1,048,602, above the cap, so the log
            // rotates first.
            rotateIfNeeded(line.getBytes(StandardCharsets.UTF_8).length + 2L);
            try (BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(currentLog, true), StandardCharsets.UTF_8))) {
                writer.write(line);
                writer.newLine();
            }
        } catch (Exception ignored) {
            // Logging failures are ignored.
        }
    }

    /**
     * A missing or unparsable deadline file yields 0, which is always in the past, so extended
     * logging is then off.
     */
    public synchronized boolean isExtendedEnabled() {
        return extendedUntilEpochMillis() > System.currentTimeMillis();
    }

    public synchronized long extendedUntilEpochMillis() {
        try {
            if (!extendedUntilFile.isFile()) {
                return 0L;
            }
            return Long.parseLong(Files.readString(extendedUntilFile.toPath(), StandardCharsets.UTF_8).trim());
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Negative values are stored as 0; the confirming entry passes extendedOnly false, so it is
     * written whether the new deadline enables or disables extended logging.
     */
    public synchronized void setExtendedUntilEpochMillis(long value) throws IOException {
        ensureDirectory();
        Files.writeString(extendedUntilFile.toPath(), String.valueOf(Math.max(0L, value)), StandardCharsets.UTF_8);
        log("INFO", "diagnostics.extended", value > System.currentTimeMillis() ? "enabled" : "disabled", null, false);
    }

    public synchronized long totalBytes() {
        long bytes = currentLog.isFile() ? currentLog.length() : 0L;
        for (int index = 1; index <= ARCHIVE_COUNT; index++) {
            File archive = archive(index);
            if (archive.isFile()) {
                bytes += archive.length();
            }
        }
        return bytes;
    }

    /**
     * Delete results are ignored, and the deadline file is kept, so the extended setting survives
     * clearing.
     */
    public synchronized void clear() {
        currentLog.delete();
        for (int index = 1; index <= ARCHIVE_COUNT; index++) {
            archive(index).delete();
        }
    }

    /**
     * Holding the same lock as log means no rotation can move files while they are copied; each
     * log line is sanitized again before it reaches the report.
     */
    public synchronized File createReport(File target, List<String> metadata) throws IOException {
        File parent = target.getParentFile();
        // mkdirs can fail when the directory appears concurrently, so isDirectory is checked once
        // more before throwing.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Das Verzeichnis für den Diagnosebericht konnte nicht erstellt werden.");
        }
        try (BufferedWriter writer = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8)) {
            writer.write("MOrga Diagnosebericht");
            writer.newLine();
            writer.write("Erstellt: " + java.time.Instant.now());
            writer.newLine();
            for (String value : metadata) {
                writer.write(sanitize(value));
                writer.newLine();
            }
            writer.write("Erweiterte Diagnose aktiv: " + isExtendedEnabled());
            writer.newLine();
            writer.newLine();
            for (File source : logFilesOldestFirst()) {
                if (!source.isFile()) {
                    continue;
                }
                writer.write("--- " + source.getName() + " ---");
                writer.newLine();
                for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
                    writer.write(sanitize(line));
                    writer.newLine();
                }
            }
        }
        return target;
    }

    public static String sanitize(String raw) {
        if (raw == null) {
            return "";
        }
        // Line breaks become spaces first, so no value can start a new log line; truncation to
        // 2,000 characters plus an ellipsis comes last, so the masks see the full text.
        String value = raw.replace('\r', ' ').replace('\n', ' ');
        value = SECRET.matcher(value).replaceAll("$1$2***");
        value = EMAIL.matcher(value).replaceAll("***@$1");
        value = URL_QUERY.matcher(value).replaceAll("$1?***");
        return value.length() > 2000 ? value.substring(0, 2000) + "…" : value;
    }

    /**
     * Builds 'timestamp LEVEL event | message | ExceptionName: message <- frame ...' with an
     * ISO-8601 UTC timestamp; a blank message is omitted and at most the first 8 stack frames are
     * appended.
     */
    private String formatLine(String level, String event, String message, Throwable error) {
        StringBuilder line = new StringBuilder(java.time.Instant.now().toString())
                .append(' ')
                .append(sanitize(level).toUpperCase(Locale.ROOT))
                .append(' ')
                .append(sanitize(event));
        if (message != null && !message.isBlank()) {
            line.append(" | ").append(sanitize(message));
        }
        if (error != null) {
            line.append(" | ").append(error.getClass().getSimpleName())
                    .append(": ").append(sanitize(error.getMessage()));
            StackTraceElement[] frames = error.getStackTrace();
            for (int index = 0; index < Math.min(frames.length, 8); index++) {
                line.append(" <- ").append(sanitize(frames[index].toString()));
            }
        }
        return line.toString();
    }

    private void ensureDirectory() throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Das Diagnoseverzeichnis konnte nicht erstellt werden.");
        }
    }

    /**
     * Deletes morga.log.2, renames .1 to .2, then renames morga.log to .1, so no rename targets an
     * existing file. When no current log exists, nothing rotates. A failed rename throws, and log
     * then drops the line.
     */
    private void rotateIfNeeded(long additionalBytes) throws IOException {
        if (!currentLog.isFile() || currentLog.length() + additionalBytes <= MAX_FILE_BYTES) {
            return;
        }
        archive(ARCHIVE_COUNT).delete();
        for (int index = ARCHIVE_COUNT - 1; index >= 1; index--) {
            File source = archive(index);
            if (source.isFile() && !source.renameTo(archive(index + 1))) {
                throw new IOException("Das Diagnoselog konnte nicht rotiert werden.");
            }
        }
        if (!currentLog.renameTo(archive(1))) {
            throw new IOException("Das Diagnoselog konnte nicht rotiert werden.");
        }
    }

    /**
     * Yields morga.log.2, morga.log.1, morga.log; any of these may be absent, and createReport
     * skips them.
     */
    private List<File> logFilesOldestFirst() {
        List<File> values = new ArrayList<>();
        for (int index = ARCHIVE_COUNT; index >= 1; index--) {
            values.add(archive(index));
        }
        values.add(currentLog);
        return Collections.unmodifiableList(values);
    }

    private File archive(int index) {
        return new File(directory, "morga.log." + index);
    }
}
