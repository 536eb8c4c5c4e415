/*
 * Opens one IMAP message by UID per call and then parses it, writes one of its parts to a stream,
 * or reads an attached message into memory and parses that. Every path goes through withMessage.
 * It connects and opens the folder read-only, then looks the UID up only while the folder's
 * UIDVALIDITY still equals the expected value. It then fetches the message structure, runs the
 * action and closes folder and store. A null result means the message or its generation is gone;
 * the throwing entry points turn this into an exception, while loadIfCurrent passes the null on.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.FetchProfile;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Downloads complete MIME content for one already selected IMAP message.
 */
public final class ImapMessageContentReader {
    /**
     * Connect and read timeout, in milliseconds, for the default session properties.
     */
    private static final int IO_TIMEOUT_MS = 20_000;
    /**
     * 32 MiB (33_554_432 bytes), the most an attached message may occupy when buffered in memory.
     */
    private static final int MAX_ATTACHED_MESSAGE_BYTES = 32 * 1024 * 1024;
    /**
     * Called once per connection, so per-call changes such as socket configuration do not carry
     * over to other calls; the package-private constructor lets other properties be supplied.
     */
    private final Supplier<Properties> sessionProperties;

    public ImapMessageContentReader() {
        this(ImapMessageContentReader::mailProperties);
    }

    ImapMessageContentReader(Supplier<Properties> sessionProperties) {
        this.sessionProperties = sessionProperties;
    }

    /**
     * Buffers the given part up to the size limit and parses it as a standalone email. It fails
     * with IOException if the part is too large or carries none of the expected headers.
     */
    public MessageContent loadAttachedMessage(
            ConnectionSettings settings,
            String mailboxId,
            String messageUid,
            String partId,
            String fileName,
            String mimeType,
            long expectedUidValidity,
            Runnable checkActive,
            ImapDownloadSockets sockets
    ) throws Exception {
        return parseAttachedMessage(loadAttachmentBytes(
                settings,
                mailboxId,
                messageUid,
                partId,
                fileName,
                mimeType,
                expectedUidValidity,
                checkActive,
                sockets
        ));
    }

    public byte[] loadAttachmentBytes(
            ConnectionSettings settings,
            String mailboxId,
            String messageUid,
            String partId,
            String fileName,
            String mimeType,
            long expectedUidValidity,
            Runnable checkActive,
            ImapDownloadSockets sockets
    ) throws Exception {
        AttachmentBytes output = new AttachmentBytes(MAX_ATTACHED_MESSAGE_BYTES);
        downloadAttachment(
                settings,
                mailboxId,
                messageUid,
                partId,
                fileName,
                mimeType,
                output,
                expectedUidValidity,
                checkActive,
                sockets
        );
        // The caller's check runs once more after the connection is closed and before the bytes
        // are handed out.
        checkActive.run();
        return output.bytes();
    }

    /**
     * Requires at least one of the From, Subject, Date or Message-ID headers, so a part that
     * parses as MIME but has none of them is rejected instead of being shown as an email.
     */
    static MessageContent parseAttachedMessage(byte[] source) throws Exception {
        MimeMessage message = new MimeMessage(
                Session.getInstance(new Properties()),
                new ByteArrayInputStream(source)
        );
        if (message.getHeader("From") == null && message.getHeader("Subject") == null
                && message.getHeader("Date") == null && message.getHeader("Message-ID") == null) {
            throw new IOException("The attachment does not contain email headers.");
        }
        return MimeMessageParser.parseDraft(message);
    }

    /**
     * Embeds remote images only when the sender is trusted or at least one image domain is given;
     * otherwise the parsed content is returned unchanged. Throws when the UID is missing or the
     * folder generation has changed.
     */
    public MessageContent load(
            ConnectionSettings settings,
            String mailboxId,
            String uid,
            boolean trustedSender,
            Set<String> trustedImageDomains,
            long expectedUidValidity
    ) throws Exception {
        MessageContent content = withMessage(
                settings,
                mailboxId,
                uid,
                expectedUidValidity,
                MimeMessageParser::parse
        );
        if (content == null) {
            throw messageUnavailable();
        }
        boolean referencedDomainsTrusted = trustedImageDomains != null && !trustedImageDomains.isEmpty();
        if (!trustedSender && !referencedDomainsTrusted) {
            return content;
        }
        return RemoteImageEmbedder.embed(content, trustedImageDomains, trustedSender);
    }

    /**
     * Needs no connection and works on content that is already loaded, passing the callbacks
     * through to RemoteImageEmbedder.
     */
    public MessageContent loadRemoteImages(
            MessageContent content,
            boolean trustSender,
            Set<String> trustedImageDomains,
            Consumer<MessageContent> progress,
            Runnable checkActive
    ) {
        return RemoteImageEmbedder.embed(content, trustedImageDomains, trustSender, progress, checkActive);
    }

    /**
     * Same parse as load but without image handling, and it returns null instead of throwing when
     * the UID is gone or UIDVALIDITY no longer matches.
     */
    public MessageContent loadIfCurrent(
            ConnectionSettings settings,
            String mailboxId,
            String uid,
            long expectedUidValidity
    ) throws Exception {
        return withMessage(settings, mailboxId, uid, expectedUidValidity, MimeMessageParser::parse);
    }

    public void downloadAttachment(
            ConnectionSettings settings,
            String mailboxId,
            String uid,
            String partId,
            String fileName,
            String mimeType,
            OutputStream output,
            long expectedUidValidity
    ) throws Exception {
        // Convenience overload with a no-op activity check.
        downloadAttachment(
                settings,
                mailboxId,
                uid,
                partId,
                fileName,
                mimeType,
                output,
                expectedUidValidity,
                () -> {}
        );
    }

    public void downloadAttachment(
            ConnectionSettings settings,
            String mailboxId,
            String uid,
            String partId,
            String fileName,
            String mimeType,
            OutputStream output,
            long expectedUidValidity,
            Runnable checkActive
    ) throws Exception {
        // Convenience overload without custom socket configuration.
        downloadAttachment(
                settings,
                mailboxId,
                uid,
                partId,
                fileName,
                mimeType,
                output,
                expectedUidValidity,
                checkActive,
                null
        );
    }

    public void downloadAttachment(
            ConnectionSettings settings,
            String mailboxId,
            String uid,
            String partId,
            String fileName,
            String mimeType,
            OutputStream output,
            long expectedUidValidity,
            Runnable checkActive,
            ImapDownloadSockets sockets
    ) throws Exception {
        // If the check throws here, no session is opened.
        checkActive.run();
        // A fresh Properties object per call, so sockets.configure changes only this download's
        // session.
        Properties properties = sessionProperties.get();
        if (sockets != null) {
            sockets.configure(properties);
        }
        Boolean found = withMessage(
                settings,
                mailboxId,
                uid,
                expectedUidValidity,
                properties,
                message -> {
                    MimeMessageParser.writeAttachment(
                            message,
                            partId,
                            fileName,
                            mimeType,
                            output,
                            checkActive
                    );
                    // true only marks that the message was found; a null result from withMessage
                    // means it was not.
                    return true;
                }
        );
        if (found == null) {
            throw messageUnavailable();
        }
    }

    @FunctionalInterface
    private interface MessageAction<T> {
        T run(Message message) throws Exception;
    }

    private <T> T withMessage(
            ConnectionSettings settings,
            String mailboxId,
            String uid,
            long expectedUidValidity,
            MessageAction<T> action
    ) throws Exception {
        return withMessage(settings, mailboxId, uid, expectedUidValidity, sessionProperties.get(), action);
    }

    /**
     * Checks inputs before connecting: a blank folder name or a UID that is not a positive number
     * throws IllegalArgumentException. If findMessage returns null, the action is not run and null
     * is returned. The content-info fetch loads the part structure in one request before the
     * action walks it.
     */
    private <T> T withMessage(
            ConnectionSettings settings,
            String mailboxId,
            String uid,
            long expectedUidValidity,
            Properties extraProperties,
            MessageAction<T> action
    ) throws Exception {
        ImapMessageActionService.requireKnownGeneration(expectedUidValidity);
        String folderName = required(mailboxId, "IMAP-Ordner");
        long numericUid = positiveUid(uid);
        Store store = null;
        Folder folder = null;
        try {
            Session session = Session.getInstance(extraProperties);
            store = ImapTransport.create(session, settings);
            ImapTransport.connect(store, settings);
            folder = store.getFolder(folderName);
            if (!folder.exists()) {
                throw new Exception("Der IMAP-Ordner wurde nicht gefunden: " + folderName);
            }
            folder.open(Folder.READ_ONLY);
            if (!(folder instanceof UIDFolder uidFolder)) {
                throw new Exception("Der IMAP-Server unterstützt keine stabilen Nachrichten-UIDs.");
            }
            Message message = findMessage(uidFolder, numericUid, expectedUidValidity);
            if (message == null) {
                return null;
            }
            FetchProfile profile = new FetchProfile();
            profile.add(FetchProfile.Item.CONTENT_INFO);
            folder.fetch(new Message[]{message}, profile);
            return action.run(message);
        } finally {
            closeQuietly(folder);
            closeQuietly(store);
        }
    }

    /**
     * Returns null when the folder's UIDVALIDITY differs from the expected value, because the UID
     * would then belong to another generation of the folder. It also returns null when
     * getMessageByUID finds no message with this UID.
     */
    static Message findMessage(UIDFolder uidFolder, long uid, long expectedUidValidity) throws Exception {
        if (uidFolder.getUIDValidity() != expectedUidValidity) {
            return null;
        }
        return uidFolder.getMessageByUID(uid);
    }

    private static Exception messageUnavailable() {
        return new Exception("Die Nachricht ist nicht mehr im ausgewählten Ordner vorhanden.");
    }

    private static Properties mailProperties() {
        Properties properties = new Properties();
        properties.put("mail.imaps.ssl.enable", "true");
        properties.put("mail.imaps.connectiontimeout", String.valueOf(IO_TIMEOUT_MS));
        properties.put("mail.imaps.timeout", String.valueOf(IO_TIMEOUT_MS));
        properties.put("mail.imaps.peek", "true");
        return properties;
    }

    /**
     * Example: "42" gives 42, while "0", "-3" and "abc" throw the invalid-UID exception. Blank
     * input throws the missing-value message from required, because that exception is not a
     * NumberFormatException and passes through the catch.
     */
    private static long positiveUid(String value) {
        try {
            long uid = Long.parseLong(required(value, "IMAP-UID"));
            if (uid < 1) {
                throw new NumberFormatException();
            }
            return uid;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Die IMAP-UID ist ungültig.");
        }
    }

    private static String required(String value, String label) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(label + " fehlt.");
        }
        return normalized;
    }

    /**
     * Closes without expunging and swallows failures, so a close error never replaces the action's
     * result or its exception.
     */
    private static void closeQuietly(Folder folder) {
        try {
            if (folder != null && folder.isOpen()) {
                folder.close(false);
            }
        } catch (Exception ignored) {
        }
    }

    private static void closeQuietly(Store store) {
        try {
            if (store != null && store.isConnected()) {
                store.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * An OutputStream that keeps everything in memory and refuses any write that would push the
     * total past limit; a refused write stores none of its bytes.
     */
    static final class AttachmentBytes extends OutputStream {
        private final ByteArrayOutputStream output = new ByteArrayOutputStream();
        private final int limit;

        AttachmentBytes(int limit) {
            this.limit = limit;
        }

        private void checkSize(int additionalBytes) throws IOException {
            // Compared as limit minus current size, so the sum cannot overflow an int. Example
            // with the 33_554_432 limit: after 33_554_000 bytes a 1_000-byte write throws, because
            // only 432 bytes remain.
            if (additionalBytes > limit - output.size()) {
                throw new IOException("Attachment exceeds its size limit.");
            }
        }

        @Override
        public void write(int value) throws IOException {
            checkSize(1);
            output.write(value);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            // Rejects bad offsets and negative lengths with IndexOutOfBoundsException before the
            // size check, so a negative length cannot slip past the limit test.
            Objects.checkFromIndexSize(offset, length, bytes.length);
            checkSize(length);
            output.write(bytes, offset, length);
        }

        /**
         * Returns a copy of the collected bytes.
         */
        byte[] bytes() {
            return output.toByteArray();
        }
    }
}
