/*
 * Moves drafts between the app and the IMAP server as Base64 RFC-822 strings. prepare builds fresh
 * MIME from a Draft's fields and carries over attachments and the cancellation link from earlier
 * MIME; save appends that message to Drafts and only then expunges the copy it replaces; load and
 * loadAsNew read a stored message back into a Draft; remove, discard and appendSent handle the
 * copies after sending. Each server call opens and closes its own store through withStore, and
 * every UID lookup goes through current, which rejects a folder whose UIDVALIDITY changed.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.angus.mail.imap.AppendUID;
import org.eclipse.angus.mail.imap.IMAPFolder;

/**
 * Keeps drafts in the account's IMAP Drafts folder and files sent copies in Sent. A saved draft
 * is a new message; the copy it replaces is deleted only after the new one is stored, so a
 * failed save never loses the previous version.
 */
public final class ImapDraftService {
    /**
     * Used for both the connect and the read timeout in withStore, 20 seconds each.
     */
    private static final int IO_TIMEOUT_MS = 20_000;
    /** Survives every save, so the app recognizes its draft after the UID changed. */
    static final String DRAFT_ID = "X-MOrga-Draft-Id";
    /**
     * Its value holds eight dot-separated fields: five URL-safe Base64 strings (calendarId, uid,
     * recurrenceId, resourceId, revision), then sequence, startMillis and endMillis;
     * linkCalendarCancellation writes it, calendarCancellationTarget reads it and prepare copies
     * it forward.
     */
    static final String CANCELLATION = "X-MOrga-Calendar-Cancellation";

    /** The RFC-822 bytes as Base64, the form queued and stored drafts carry. */
    public static String encode(MimeMessage message) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        message.writeTo(output);
        return Base64.getEncoder().encodeToString(output.toByteArray());
    }

    public static MimeMessage decode(String encodedMime) throws Exception {
        // A null input is treated as empty, and surrounding whitespace is trimmed before decoding;
        // invalid Base64 throws IllegalArgumentException.
        byte[] bytes = Base64.getDecoder().decode(encodedMime == null ? "" : encodedMime.trim());
        // A session with empty properties serves only to parse the bytes; nothing connects.
        return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(bytes));
    }

    public Draft load(ConnectionSettings settings, String mailboxId, String uid, long uidValidity) throws Exception {
        // Opens the folder read-only and throws DraftUnavailableException when current finds no
        // message under that UID and UIDVALIDITY.
        return withStore(settings, store -> {
            IMAPFolder folder = (IMAPFolder) store.getFolder(mailboxId);
            folder.open(Folder.READ_ONLY);
            try {
                MimeMessage message = current(folder, uid, uidValidity);
                if (message == null) throw new DraftUnavailableException();
                // Works on a full copy of the server message rather than the folder-backed one,
                // and builds the Draft before the folder is closed.
                return toDraft(new MimeMessage(message), folder.getFullName(), uid, uidValidity, settings);
            } finally {
                folder.close(false);
            }
        });
    }

    /**
     * A copy to edit and send again: new id, no location, reply headers or alias, so saving it
     * never touches the message it came from.
     */
    public Draft loadAsNew(ConnectionSettings settings, String mailboxId, String uid, long uidValidity)
            throws Exception {
        Draft loaded = load(settings, mailboxId, uid, uidValidity);
        // mailboxId, uid, inReplyTo, references and fromAlias are blank and uidValidity is 0, so
        // hasRemoteCopy is false and a later save appends without expunging; the MIME is kept so
        // prepare still carries its attachments.
        return new Draft(UUID.randomUUID().toString(), loaded.to, loaded.cc, loaded.bcc, loaded.subject,
                loaded.body, "", "", loaded.encodedMime, loaded.bodyHtml, "", "", 0L, "");
    }

    /**
     * Throws DraftConflictException when the stored copy this draft replaces has been changed or
     * removed elsewhere since it was loaded.
     */
    public Draft save(ConnectionSettings settings, Draft draft) throws Exception {
        // prepare runs before this connection opens and may load over its own connection, so a
        // build failure or a vanished stored draft stops the save before Drafts is touched.
        MimeMessage message = decode(prepare(settings, draft));
        return withStore(settings, store -> {
            // Drafts is found by role, not from draft.mailboxId, so the new copy can land in
            // another folder than the one it replaces.
            Folder drafts = ImapMailboxRoles.find(store, settings, MailboxRole.DRAFTS);
            if (drafts == null) throw new Exception("Kein Entwürfe-Ordner gefunden.");
            IMAPFolder previousFolder = null;
            Message previous = null;
            // The copy to replace is checked before appending; if it is gone or its UIDVALIDITY
            // changed, the conflict is thrown and nothing is appended.
            if (draft.hasRemoteCopy()) {
                previousFolder = (IMAPFolder) store.getFolder(draft.mailboxId);
                previousFolder.open(Folder.READ_WRITE);
                previous = current(previousFolder, draft.uid, draft.uidValidity);
                if (previous == null) {
                    previousFolder.close(false);
                    throw new DraftConflictException();
                }
            }
            try {
                // DRAFT and SEEN are set on the message itself so they are stored with the append.
                message.setFlags(new Flags(Flags.Flag.DRAFT), true);
                message.setFlag(Flags.Flag.SEEN, true);
                IMAPFolder target = (IMAPFolder) drafts;
                AppendUID[] appended = target.appendUIDMessages(new Message[]{message});
                // Without a reported UID the new copy could not be located for the next save, so
                // the method throws before the previous copy is touched.
                if (appended == null || appended.length != 1 || appended[0] == null) {
                    throw new Exception("Der IMAP-Server meldet keine UID für den gespeicherten Entwurf.");
                }
                if (previous != null) {
                    previous.setFlag(Flags.Flag.DELETED, true);
                    // Runs only after the append succeeded; this overload expunges just the given
                    // message, not every deleted message in the folder.
                    previousFolder.expunge(new Message[]{previous});
                }
                // Points at the newly stored copy: target folder, new UID and UIDVALIDITY and the
                // stored MIME, so the next save replaces this copy.
                return new Draft(draft.id, draft.to, draft.cc, draft.bcc, draft.subject, draft.body,
                        target.getFullName(), String.valueOf(appended[0].uid), encode(message), draft.bodyHtml,
                        draft.inReplyTo, draft.references, appended[0].uidvalidity, draft.fromAlias);
            } finally {
                // close(false) so closing does not expunge anything further.
                if (previousFolder != null && previousFolder.isOpen()) previousFolder.close(false);
            }
        });
    }

    /**
     * Builds the message to send or store. Attachments already in the draft's MIME are kept;
     * a stored draft without local MIME has to be fetched, and DraftUnavailableException says it
     * is gone.
     */
    public String prepare(ConnectionSettings settings, Draft draft) throws Exception {
        String source = draft.encodedMime;
        // With no local MIME, the stored copy is fetched over a separate connection to recover its
        // attachments and cancellation link.
        if (source.isBlank() && draft.hasRemoteCopy()) {
            // DraftUnavailableException passes through: the stored draft is gone.
            source = load(settings, draft.mailboxId, draft.uid, draft.uidValidity).encodedMime;
        }
        // Any failure below, from address parsing to MIME building, is wrapped in
        // MailPreparationException; errors from load above stay outside the try and propagate
        // unwrapped.
        try {
            // Attachments are taken only from a multipart/mixed source.
            List<MimeBodyPart> attachments = source.isBlank() ? List.of() : attachments(decode(source));
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            String sender = draft.fromAlias.isBlank() ? settings.getEmailAddress() : draft.fromAlias;
            // Strict parsing, so a malformed sender address fails here.
            message.setFrom(new InternetAddress(sender, true));
            addRecipients(message, Message.RecipientType.TO, draft.to);
            addRecipients(message, Message.RecipientType.CC, draft.cc);
            addRecipients(message, Message.RecipientType.BCC, draft.bcc);
            message.setSubject(draft.subject.trim(), StandardCharsets.UTF_8.name());
            MimeBodyPart text = new MimeBodyPart();
            text.setText(draft.body, StandardCharsets.UTF_8.name());
            MimeBodyPart body = text;
            // With HTML, plain text and HTML go into multipart/alternative, plain text first,
            // wrapped in a body part so it can nest inside mixed.
            if (draft.bodyHtml != null && !draft.bodyHtml.isBlank()) {
                MimeBodyPart html = new MimeBodyPart();
                html.setText(draft.bodyHtml, StandardCharsets.UTF_8.name(), "html");
                MimeMultipart alternative = new MimeMultipart("alternative");
                alternative.addBodyPart(text);
                alternative.addBodyPart(html);
                body = new MimeBodyPart();
                body.setContent(alternative);
            }
            if (attachments.isEmpty()) {
                // Without attachments the message is either a single text/plain part or has the
                // alternative multipart as its top-level content.
                if (body == text) message.setText(draft.body, StandardCharsets.UTF_8.name());
                else message.setContent((Multipart) body.getContent());
            } else {
                // The body goes first so attachments() on this message later treats index 0 as the
                // body and everything after it as attachments.
                MimeMultipart mixed = new MimeMultipart("mixed");
                mixed.addBodyPart(body);
                for (MimeBodyPart attachment : attachments) mixed.addBodyPart(attachment);
                message.setContent(mixed);
            }
            if (!draft.inReplyTo.isBlank()) message.setHeader("In-Reply-To", draft.inReplyTo);
            if (!draft.references.isBlank()) message.setHeader("References", draft.references);
            // Always written, so toDraft reads the same id back after every save.
            message.setHeader(DRAFT_ID, draft.id);
            if (!source.isBlank()) {
                // Only the first value of the cancellation header is carried over.
                String[] cancellation = decode(source).getHeader(CANCELLATION);
                if (cancellation != null) message.setHeader(CANCELLATION, cancellation[0]);
            }
            message.setSentDate(new Date());
            // saveChanges updates the generated headers before the bytes are encoded.
            message.saveChanges();
            return encode(message);
        } catch (Exception error) {
            throw new MailPreparationException(error);
        }
    }

    /** Deletes the stored copy after the draft was sent; a copy already gone is fine. */
    public void remove(ConnectionSettings settings, Draft draft) throws Exception {
        // A draft never saved needs no server round trip.
        if (!draft.hasRemoteCopy()) return;
        withStore(settings, store -> {
            IMAPFolder folder = (IMAPFolder) store.getFolder(draft.mailboxId);
            folder.open(Folder.READ_WRITE);
            try {
                Message message = current(folder, draft.uid, draft.uidValidity);
                // A null message means the copy is gone or the folder's UIDVALIDITY changed; then
                // nothing is deleted and no error is raised.
                if (message != null) {
                    message.setFlag(Flags.Flag.DELETED, true);
                    folder.expunge(new Message[]{message});
                }
            } finally {
                folder.close(false);
            }
            return null;
        });
    }

    /** Like remove, for a draft the user threw away; an unreachable server leaves the copy. */
    public void discard(ConnectionSettings settings, Draft draft) {
        try {
            // Any exception from remove, connection failures included, is swallowed.
            remove(settings, draft);
        } catch (Exception ignored) {
            // The stored copy stays and shows up again in Drafts; nothing local is lost.
        }
    }

    public void appendSent(ConnectionSettings settings, String encodedMime) throws Exception {
        MimeMessage message = decode(encodedMime);
        withStore(settings, store -> {
            Folder sent = ImapMailboxRoles.find(store, settings, MailboxRole.SENT);
            if (sent == null) throw new Exception("Kein Gesendet-Ordner gefunden.");
            // Marked SEEN so the sent copy does not show up as unread; no UID is requested because
            // no location is kept.
            message.setFlag(Flags.Flag.SEEN, true);
            sent.appendMessages(new Message[]{message});
            return null;
        });
    }

    /** Null when the MIME carries no link to a calendar cancellation. */
    public static CancellationTarget calendarCancellationTarget(String encodedMime) throws Exception {
        if (encodedMime == null || encodedMime.isBlank()) return null;
        String[] values = decode(encodedMime).getHeader(CANCELLATION);
        if (values == null || values.length == 0) return null;
        // The -1 limit keeps empty fields, so an empty recurrenceId, encoded as an empty field
        // between two dots, still counts among the required eight.
        String[] fields = values[0].trim().split("\\.", -1);
        if (fields.length != 8) return null;
        Base64.Decoder decoder = Base64.getUrlDecoder();
        String[] text = new String[5];
        for (int index = 0; index < 5; index++) {
            // Malformed Base64 or numbers throw instead of returning null; only a missing header
            // or a wrong field count gives null.
            text[index] = new String(decoder.decode(fields[index]), StandardCharsets.UTF_8);
        }
        return new CancellationTarget(text[0], text[1], text[2], text[3], text[4],
                Integer.parseInt(fields[5]), Long.parseLong(fields[6]), Long.parseLong(fields[7]));
    }

    /** Stores target in the message so editing the cancellation draft later finds the event. */
    public static String linkCalendarCancellation(String encodedMime, CancellationTarget target) throws Exception {
        MimeMessage message = decode(encodedMime);
        // The URL-safe alphabet without padding contains no '.', so the dot separator stays
        // unambiguous.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        StringBuilder value = new StringBuilder();
        for (String field : new String[]{target.calendarId(), target.uid(), target.recurrenceId(),
                target.resourceId(), target.revision()}) {
            // Null fields are written as empty strings.
            value.append(encoder.encodeToString((field == null ? "" : field).getBytes(StandardCharsets.UTF_8))).append('.');
        }
        value.append(target.sequence()).append('.').append(target.startMillis()).append('.').append(target.endMillis());
        // setHeader replaces any earlier link on the same message.
        message.setHeader(CANCELLATION, value.toString());
        message.saveChanges();
        return encode(message);
    }

    private static List<MimeBodyPart> attachments(MimeMessage message) throws Exception {
        List<MimeBodyPart> result = new ArrayList<>();
        if (!message.isMimeType("multipart/mixed")) return result;
        MimeMultipart mixed = (MimeMultipart) message.getContent();
        // The first part is the body; everything after it is an attachment.
        for (int index = 1; index < mixed.getCount(); index++) {
            result.add((MimeBodyPart) mixed.getBodyPart(index));
        }
        return result;
    }

    private static Draft toDraft(MimeMessage message, String mailboxId, String uid, long uidValidity,
                                 ConnectionSettings settings) throws Exception {
        MessageContent content = MimeMessageParser.parseDraft(message);
        // A missing DRAFT_ID header gives "", and a random id is used instead.
        String id = first(message, DRAFT_ID);
        Address[] from = message.getFrom();
        String sender = from != null && from.length > 0 && from[0] instanceof InternetAddress address
                ? address.getAddress() : "";
        // A sender equal to the account address, ignoring case, leaves the alias blank so prepare
        // uses the account address; any other sender is kept as the alias.
        String alias = sender.equalsIgnoreCase(settings.getEmailAddress()) ? "" : sender;
        return new Draft(id.isBlank() ? UUID.randomUUID().toString() : id,
                addresses(message, Message.RecipientType.TO), addresses(message, Message.RecipientType.CC),
                addresses(message, Message.RecipientType.BCC), message.getSubject() == null ? "" : message.getSubject(),
                content.getText(), mailboxId, uid,
                encode(message), content.getHtml().isBlank() ? null : content.getHtml(),
                first(message, "In-Reply-To"), first(message, "References"), uidValidity, alias);
    }

    private static String addresses(MimeMessage message, Message.RecipientType type) throws Exception {
        Address[] values = message.getRecipients(type);
        if (values == null) return "";
        List<String> result = new ArrayList<>();
        // Joined with ", " so that addRecipients can parse the same list back when the draft is
        // prepared again.
        for (Address value : values) result.add(((InternetAddress) value).toUnicodeString());
        return String.join(", ", result);
    }

    private static String first(Part part, String name) throws Exception {
        String[] values = part.getHeader(name);
        return values == null || values.length == 0 ? "" : values[0].trim();
    }

    private static void addRecipients(MimeMessage message, Message.RecipientType type, String value) throws Exception {
        String normalized = value == null ? "" : value.trim();
        if (!normalized.isEmpty()) message.addRecipients(type, InternetAddress.parse(normalized, true));
    }

    /** Null when the folder's generation changed or the UID no longer exists. */
    private static MimeMessage current(IMAPFolder folder, String uid, long uidValidity) throws Exception {
        // A non-numeric uid, a missing folder, a uidValidity below 1 or a changed UIDVALIDITY all
        // give null, since after a UIDVALIDITY change the same UID may name another message.
        long numeric;
        try {
            numeric = Long.parseLong(uid);
        } catch (NumberFormatException invalid) {
            return null;
        }
        if (!folder.exists() || uidValidity < 1 || ((UIDFolder) folder).getUIDValidity() != uidValidity) return null;
        Message message = folder.getMessageByUID(numeric);
        // isExpunged covers a message removed while this folder was open.
        return message == null || message.isExpunged() ? null : (MimeMessage) message;
    }

    /**
     * Lets the lambdas passed to withStore throw checked exceptions.
     */
    private interface StoreAction<T> {
        T run(Store store) throws Exception;
    }

    private static <T> T withStore(ConnectionSettings settings, StoreAction<T> action) throws Exception {
        Properties properties = new Properties();
        // Each call builds its own session with SSL and timeouts; ImapTransport creates and
        // connects the store.
        properties.put("mail.imaps.ssl.enable", "true");
        properties.put("mail.imaps.connectiontimeout", String.valueOf(IO_TIMEOUT_MS));
        properties.put("mail.imaps.timeout", String.valueOf(IO_TIMEOUT_MS));
        Store store = ImapTransport.create(Session.getInstance(properties), settings);
        try {
            ImapTransport.connect(store, settings);
            return action.run(store);
        } finally {
            try {
                // Errors while closing are swallowed so they never replace the action's result or
                // its exception.
                store.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A draft as the app edits it. mailboxId, uid and uidValidity locate the stored copy and are
     * blank (0) for a draft never saved; bodyHtml is null for plain-text drafts.
     */
    public static final class Draft {
        private final String id;
        private final String to;
        private final String cc;
        private final String bcc;
        private final String subject;
        private final String body;
        private final String mailboxId;
        private final String uid;
        private final String encodedMime;
        private final String bodyHtml;
        private final String inReplyTo;
        private final String references;
        private final long uidValidity;
        private final String fromAlias;

        public Draft(String id, String to, String cc, String bcc, String subject, String body, String mailboxId,
                     String uid, String encodedMime, String bodyHtml, String inReplyTo, String references,
                     long uidValidity, String fromAlias) {
            this.id = id;
            // Every string except id and bodyHtml is stored as "" when null, so the service can
            // call isBlank without null checks.
            this.to = nonNull(to);
            this.cc = nonNull(cc);
            this.bcc = nonNull(bcc);
            this.subject = nonNull(subject);
            this.body = nonNull(body);
            this.mailboxId = nonNull(mailboxId);
            this.uid = nonNull(uid);
            this.encodedMime = nonNull(encodedMime);
            // Left null for plain text; prepare builds HTML only when it is neither null nor
            // blank.
            this.bodyHtml = bodyHtml;
            this.inReplyTo = nonNull(inReplyTo);
            this.references = nonNull(references);
            this.uidValidity = uidValidity;
            this.fromAlias = nonNull(fromAlias);
        }

        private static String nonNull(String value) {
            return value == null ? "" : value;
        }

        /**
         * Needs both mailboxId and uid; uidValidity is checked later by current, which rejects
         * values below 1.
         */
        private boolean hasRemoteCopy() {
            return !mailboxId.isBlank() && !uid.isBlank();
        }

        public String getId() { return id; }
        public String getTo() { return to; }
        public String getCc() { return cc; }
        public String getBcc() { return bcc; }
        public String getSubject() { return subject; }
        public String getBody() { return body; }
        public String getMailboxId() { return mailboxId; }
        public String getUid() { return uid; }
        public String getEncodedMime() { return encodedMime; }
        public String getBodyHtml() { return bodyHtml; }
        public String getInReplyTo() { return inReplyTo; }
        public String getReferences() { return references; }
        public long getUidValidity() { return uidValidity; }
        public String getFromAlias() { return fromAlias; }
    }

    /** The stored copy changed or vanished since the draft was loaded; saving would overwrite it. */
    public static final class DraftConflictException extends Exception {
        /**
         * Package-private, so only code in this package throws it.
         */
        DraftConflictException() {
            super("Der Entwurf wurde inzwischen an anderer Stelle geändert oder gelöscht.");
        }
    }

    /** The stored draft is no longer on the server. */
    public static final class DraftUnavailableException extends Exception {
        DraftUnavailableException() {
            super("Der Entwurf ist auf dem IMAP-Server nicht mehr vorhanden.");
        }
    }

    /** The calendar event a cancellation draft belongs to; revision is the event's ETag. */
    public record CancellationTarget(String calendarId, String uid, String recurrenceId, String resourceId,
                                     String revision, int sequence, long startMillis, long endMillis) {}
}
