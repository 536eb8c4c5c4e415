/*
 * Walks a jakarta.mail message tree once, in document order. It collects the first plain-text
 * body, the first HTML body, the first calendar invitation, inline images and listed attachments
 * into a Parts accumulator. parse then rewrites cid: links in the HTML to image URLs keyed by a
 * SHA-256 of each image, derives text from the HTML when there is no plain part, and applies the
 * size limits. Each listed part gets a dotted position id; writeAttachment follows that id back
 * through the tree and checks name and type before streaming the decoded bytes. When a name, type,
 * charset, calendar part or From header cannot be read, a default is used and the parse goes on.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns a MIME message into MessageContent and streams single parts back out by their part id.
 */
final class MimeMessageParser {
    /** Longer bodies are cut here and marked truncated, so one huge mail cannot fill the cache. */
    private static final int MAX_TEXT_CHARS = 500_000;
    /** Inline images beyond this total are left out of the content; they stay attachments. */
    private static final long MAX_INLINE_BYTES = 8L * 1024 * 1024;
    /**
     * Nesting limit for collect: parts deeper than this are skipped silently, which bounds the
     * recursion on deeply nested multiparts.
     */
    private static final int MAX_DEPTH = 32;
    /**
     * Prefix of the URL each inline image gets in the rewritten HTML; the image's hex digest is
     * appended to it.
     */
    private static final String IMAGE_BASE = "https://mail.invalid/_morga_image/";

    private MimeMessageParser() {
    }

    static MessageContent parse(Message message) throws Exception {
        // collect fills this accumulator. The empty id marks the message itself, whose children
        // become "1", "2" and so on.
        Parts parts = new Parts();
        collect(message, "", 0, parts);
        String html = parts.html == null ? "" : parts.html;
        // cid: references become the same mail.invalid URLs RemoteImageEmbedder uses.
        for (Map.Entry<String, InlineResource> entry : parts.inlineByCid.entrySet()) {
            // Pattern.quote makes dots and other regex characters in a Content-ID match literally,
            // and quoteReplacement stops a "$" or backslash in the URL from being read as a group
            // reference. (?i) also matches "CID:". Example: cid "logo@x" whose resource key is
            // "k1" turns src="cid:logo@x" into the image prefix followed by "k1".
            html = html.replaceAll("(?i)cid:" + java.util.regex.Pattern.quote(entry.getKey()),
                    java.util.regex.Matcher.quoteReplacement(IMAGE_BASE + entry.getValue().getKey()));
        }
        // HTML is converted to text only when no plain-text body was found and the HTML is not
        // empty. A message with neither gets text "" and converted false.
        boolean converted = parts.text == null && !html.isEmpty();
        String text = converted ? htmlToText(html) : parts.text == null ? "" : parts.text;
        // truncated is decided before either string is cut. Text is kept up to 500,000 chars, but
        // HTML over the limit is dropped whole. So a 600,000-char HTML-only message yields html
        // "", truncated true, and text converted before the cut and then capped at 500,000.
        boolean truncated = text.length() > MAX_TEXT_CHARS || html.length() > MAX_TEXT_CHARS;
        if (text.length() > MAX_TEXT_CHARS) text = text.substring(0, MAX_TEXT_CHARS);
        if (html.length() > MAX_TEXT_CHARS) html = "";
        List<InlineResource> resources = new ArrayList<>();
        // Several cids share one InlineResource instance when their images are byte-identical.
        // This loop lists each instance once, in the order it was first seen.
        for (InlineResource resource : parts.inlineByCid.values()) {
            if (!resources.contains(resource)) resources.add(resource);
        }
        return new MessageContent(text, converted, truncated, parts.attachments, resources,
                parts.invitation, html, sender(message), ImapMailboxReader.recipientLabels(message),
                headers(message));
    }

    /**
     * Drafts and attached messages are parsed like any other message; they only come from bytes
     * instead of an IMAP folder.
     */
    static MessageContent parseDraft(MimeMessage message) throws Exception {
        // Same path as parse, so a draft gets the same limits, cid rewriting and part ids.
        return parse(message);
    }

    /**
     * Streams the decoded part at partId. The file name and MIME type must still match what
     * parse reported, so a stale part id never hands out a different part.
     */
    static void writeAttachment(Message message, String partId, String fileName, String mimeType,
                                OutputStream output, Runnable checkActive) throws Exception {
        // Starts at the message and descends one level per dotted index. Example "2.1": index 2
        // picks body part 1 (zero-based) of the message, then index 1 picks body part 0 of that
        // part.
        Part part = message;
        for (String index : partId.split("\\.")) {
            Object content = part.getContent();
            if (!(content instanceof Multipart multipart)) {
                // A single-part message reports its only body as "1".
                if (part == message && "1".equals(partId)) break;
                throw missingPart();
            }
            int position;
            try {
                // Ids are 1-based, so "0", a negative number or a non-number never resolves to a
                // part.
                position = Integer.parseInt(index) - 1;
            } catch (NumberFormatException error) {
                throw missingPart();
            }
            if (position < 0 || position >= multipart.getCount()) throw missingPart();
            part = multipart.getBodyPart(position);
        }
        // Rebuilds the name collect gave this part: an unnamed image without attachment
        // disposition is named by its Content-ID without angle brackets, as in the inline-image
        // branch of collect.
        String name = fileName(part);
        if (name.isEmpty() && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())
                && part.isMimeType("image/*") && part instanceof MimePart mimePart) {
            name = contentId(mimePart.getContentID());
        }
        // A null expected name or type is compared as "", and the type comparison ignores case.
        // Any mismatch is reported the same way as an id that no longer resolves.
        if (!name.equals(fileName == null ? "" : fileName)
                || !baseType(part).equalsIgnoreCase(mimeType == null ? "" : mimeType)) {
            throw missingPart();
        }
        // Copies in 64 KiB chunks. checkActive runs before each write, so a caller can stop a long
        // copy between chunks by throwing from it; the try block still closes the input stream.
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = part.getInputStream()) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                checkActive.run();
                output.write(buffer, 0, read);
            }
        }
        // The output is flushed but not closed; closing it is left to the caller.
        output.flush();
    }

    private static void collect(Part part, String id, int depth, Parts parts) throws Exception {
        if (depth > MAX_DEPTH) return;
        String disposition = part.getDisposition();
        boolean attachment = Part.ATTACHMENT.equalsIgnoreCase(disposition);
        // Both checks are needed: a part typed multipart whose content is not a Multipart falls
        // through and is handled like a leaf.
        if (part.isMimeType("multipart/*") && part.getContent() instanceof Multipart multipart) {
            for (int index = 0; index < multipart.getCount(); index++) {
                // Child ids are 1-based and dotted: the third child of part "2" becomes "2.3".
                collect(multipart.getBodyPart(index), id.isEmpty() ? String.valueOf(index + 1)
                        : id + "." + (index + 1), depth + 1, parts);
            }
            return;
        }
        String name = fileName(part);
        // Only the first calendar part is parsed into the invitation. A calendar part is listed as
        // an attachment only when it has a file name or an attachment disposition.
        if (part.isMimeType("text/calendar")) {
            if (parts.invitation == null) {
                try {
                    parts.invitation = ICalendarInvitationParser.parse(readText(part));
                } catch (Exception ignored) {
                    // A broken calendar part leaves the message readable without an invitation.
                }
            }
            if (!name.isEmpty() || attachment) parts.attachments.add(attachment(part, id, name, false));
            return;
        }
        // The first unnamed text/plain part without attachment disposition becomes the body. A
        // later one falls through to the last check and, as unnamed text, is neither body nor
        // attachment.
        if (!attachment && name.isEmpty() && part.isMimeType("text/plain") && parts.text == null) {
            parts.text = readText(part);
            return;
        }
        // Same rule for HTML: only the first unnamed, non-attachment text/html part is kept, and
        // later ones are dropped.
        if (!attachment && name.isEmpty() && part.isMimeType("text/html") && parts.html == null) {
            parts.html = readText(part);
            return;
        }
        // Content-ID without angle brackets, or "" when the part has none or is not a MimePart.
        String cid = part instanceof MimePart mimePart ? contentId(mimePart.getContentID()) : "";
        // An image is inline only with a Content-ID and no attachment disposition. It is listed as
        // an inline attachment either way, named by its cid when it has no file name.
        if (!attachment && part.isMimeType("image/*") && !cid.isEmpty()) {
            byte[] bytes = readBytes(part);
            // Inline bytes are added only while the running total stays within 8 MiB; a duplicate
            // by digest reuses the first resource and adds nothing to the total. Example: with 7
            // MiB held, a 2 MiB image gets no resource, so its cid: link is left as it is.
            if (parts.inlineBytes + bytes.length <= MAX_INLINE_BYTES) {
                String key = digest(bytes);
                InlineResource existing = null;
                for (InlineResource resource : parts.inlineByCid.values()) {
                    if (resource.getKey().equals(key)) existing = resource;
                }
                if (existing == null) parts.inlineBytes += bytes.length;
                parts.inlineByCid.put(cid, existing != null ? existing
                        : new InlineResource(key, baseType(part), bytes));
            }
            parts.attachments.add(attachment(part, id, name.isEmpty() ? cid : name, true));
            return;
        }
        // Everything else is listed, except unnamed text without attachment disposition, which is
        // dropped.
        if (attachment || !name.isEmpty() || !part.isMimeType("text/*")) {
            parts.attachments.add(attachment(part, id, name, false));
        }
    }

    private static MessageContent.Attachment attachment(Part part, String id, String name, boolean inline)
            throws Exception {
        // A single-part message has no position; "1" addresses its only body.
        return new MessageContent.Attachment(id.isEmpty() ? "1" : id, name, baseType(part),
                Math.max(0, part.getSize()), inline);
    }

    private static String fileName(Part part) throws Exception {
        String name;
        try {
            // getFileName can throw on a malformed header; that counts as no name.
            name = part.getFileName();
        } catch (Exception error) {
            name = null;
        }
        if (name == null) return "";
        try {
            // decodeText turns RFC 2047 encoded words into text; a name that cannot be decoded is
            // kept raw.
            return MimeUtility.decodeText(name);
        } catch (Exception error) {
            return name;
        }
    }

    private static String baseType(Part part) throws Exception {
        try {
            // Parameters are dropped and case is lowered: "Text/HTML; charset=utf-8" becomes
            // "text/html". A header that cannot be parsed becomes application/octet-stream.
            return new ContentType(part.getContentType()).getBaseType().toLowerCase(Locale.ROOT);
        } catch (Exception error) {
            return "application/octet-stream";
        }
    }

    private static String contentId(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        // Example: " <a1@b> " becomes "a1@b"; a value with only one bracket keeps it.
        if (trimmed.startsWith("<") && trimmed.endsWith(">")) trimmed = trimmed.substring(1, trimmed.length() - 1);
        return trimmed;
    }

    private static String readText(Part part) throws Exception {
        Charset charset = StandardCharsets.UTF_8;
        try {
            // javaCharset maps MIME charset names to Java names; with no charset parameter the
            // bytes are read as UTF-8.
            String name = new ContentType(part.getContentType()).getParameter("charset");
            if (name != null) charset = Charset.forName(MimeUtility.javaCharset(name));
        } catch (Exception ignored) {
            // Unknown or malformed charsets are read as UTF-8.
        }
        return new String(readBytes(part), charset);
    }

    private static byte[] readBytes(Part part) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = part.getInputStream()) {
            // Reads the whole decoded part into memory; for images this happens before the inline
            // size check.
            input.transferTo(output);
        }
        return output.toByteArray();
    }

    private static String digest(byte[] bytes) throws Exception {
        // SHA-256 rendered as hex: 32 bytes become 64 lowercase hex chars, the same for identical
        // images, which is how duplicates share one key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder key = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            key.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return key.toString();
    }

    private static String sender(Message message) {
        try {
            Address[] from = message.getFrom();
            // Only the bare address of the first From entry is used; the display name and further
            // senders are ignored, and an address of another type gives "".
            if (from != null && from.length > 0 && from[0] instanceof InternetAddress address) {
                return address.getAddress() == null ? "" : address.getAddress();
            }
        } catch (Exception ignored) {
            // An unparsable From header leaves the sender unknown.
        }
        return "";
    }

    private static MailHeaderInfo headers(Message message) throws Exception {
        // References is preferred; In-Reply-To is used only when References is empty or absent.
        // Missing headers give "".
        return new MailHeaderInfo(header(message, "From"), header(message, "To"), header(message, "Cc"),
                header(message, "Date"), header(message, "Subject"), header(message, "Reply-To"),
                header(message, "Message-ID"), header(message, "References").isEmpty()
                        ? header(message, "In-Reply-To") : header(message, "References"));
    }

    private static String header(Message message, String name) throws Exception {
        // Only the first occurrence counts. Folded lines are joined before RFC 2047 decoding, and
        // when decoding fails the unfolded raw text is kept, trimmed.
        String[] values = message.getHeader(name);
        if (values == null || values.length == 0) return "";
        String unfolded = MimeUtility.unfold(values[0]);
        try {
            return MimeUtility.decodeText(unfolded).trim();
        } catch (Exception error) {
            return unfolded.trim();
        }
    }

    private static String htmlToText(String html) {
        // Order matters. Style, script and head blocks are removed with their content before tags
        // are stripped, and br and closing block tags become newlines first so line breaks
        // survive. &amp; is decoded last, so "&amp;lt;" ends as "&lt;" and not "<".
        String text = html.replaceAll("(?is)<(style|script|head)\\b.*?</\\1\\s*>", "")
                .replaceAll("(?is)<br\\s*/?>", "\n")
                .replaceAll("(?is)</(p|div|tr|li|h[1-6])\\s*>", "\n")
                .replaceAll("(?s)<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        // Spaces or tabs before a newline are dropped and runs of three or more newlines shrink to
        // one blank line: "a  \n\n\n\nb" becomes "a\n\nb".
        return text.replaceAll("[ \\t]+\\n", "\n").replaceAll("\\n{3,}", "\n\n").trim();
    }

    private static IOException missingPart() {
        // Same exception for a stale id, a bad index and a name or type mismatch, so callers see
        // one "no longer in the message" failure.
        return new IOException("Der Anhang ist in der Nachricht nicht mehr vorhanden.");
    }

    /**
     * Mutable state for one parse. text, html and invitation stay null until their first part is
     * found, which is how collect knows to skip later ones. inlineBytes counts distinct inline
     * images only, and inlineByCid keeps insertion order.
     */
    private static final class Parts {
        String text;
        String html;
        CalendarInvitation invitation;
        long inlineBytes;
        final List<MessageContent.Attachment> attachments = new ArrayList<>();
        final Map<String, InlineResource> inlineByCid = new LinkedHashMap<>();
    }
}
