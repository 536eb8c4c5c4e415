/*
 * Adds one attachment to a MIME draft held as encoded text and stamps a random revision header
 * that revision reads back. Decoding and encoding go through ImapDraftService. A blank draft
 * starts as an empty text message. Existing content is kept, either inside an existing
 * multipart/mixed or wrapped as its first part.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.util.Base64;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

/** Simple MOrga-origin attachment edits that preserve the original MIME message. */
public final class MailDraftAttachments {
    /**
     * add writes a fresh UUID here on each call, so callers can compare revision values to detect
     * an edit.
     */
    static final String REVISION = "X-MOrga-Attachment-Edit";

    private MailDraftAttachments() {}

    /**
     * Filenames with CR or LF are refused. An invalid type falls back to application/octet-stream.
     * The 14 MiB text limit admits 10 MiB of content, whose base64 form is about 13.3 MiB; the
     * decoded size is then checked exactly.
     */
    public static String add(String mime, String filename, String type, String base64)
            throws Exception {
        if (filename.isBlank() || filename.contains("\r") || filename.contains("\n"))
            throw new IllegalArgumentException("Invalid filename");
        if (!type.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+"))
            type = "application/octet-stream";
        if (base64.length() > 14 * 1024 * 1024 || mime.length() > 40 * 1024 * 1024)
            throw new IllegalArgumentException("Attachment limit exceeded (10 MB per file, 40 MB MIME).");
        var content = Base64.getDecoder().decode(base64);
        if (content.length > 10 * 1024 * 1024)
            throw new IllegalArgumentException("Attachment exceeds 10 MB.");
        MimeMessage message;
        if (mime.isBlank()) {
            message = new MimeMessage(Session.getInstance(new Properties()));
            message.setText("", "UTF-8");
        } else {
            message = ImapDraftService.decode(mime);
        }
        MimeMultipart mixed;
        // A non-mixed message is wrapped so its body, e.g. a multipart/alternative, becomes the
        // first part with its original Content-Type.
        if (message.isMimeType("multipart/mixed")) {
            mixed = (MimeMultipart) message.getContent();
        } else {
            mixed = new MimeMultipart("mixed");
            var body = new MimeBodyPart();
            body.setContent(message.getContent(), message.getContentType());
            body.setHeader("Content-Type", message.getContentType());
            mixed.addBodyPart(body);
        }
        var attachment = new MimeBodyPart();
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(content, type)));
        attachment.setFileName(filename);
        attachment.setDisposition("attachment");
        mixed.addBodyPart(attachment);
        message.setContent(mixed);
        message.setHeader(REVISION, UUID.randomUUID().toString());
        // saveChanges updates the MIME headers for the new structure before encoding; the encoded
        // result is size-checked again.
        message.saveChanges();
        var edited = ImapDraftService.encode(message);
        if (edited.length() > 40 * 1024 * 1024)
            throw new IllegalArgumentException("MIME exceeds 40 MB.");
        return edited;
    }

    /**
     * Returns "" for a blank draft or one without the header.
     */
    static String revision(String mime) throws Exception {
        return mime.isBlank() ? "" : Objects.requireNonNullElse(
                ImapDraftService.decode(mime).getHeader(REVISION, null), "");
    }
}
