/*
 * Reads a snapshot of an IMAP folder in read-only mode and returns the set of UIDs still present,
 * plus parsed content for a bounded group of messages. loadAll fetches the UID of every message
 * and picks those that are not cached or are marked for refresh. It then fetches their sizes,
 * keeps the newest within a count and byte budget, and fetches their structure and full bodies
 * before parsing them. load runs the same fetch and parse steps for UIDs named by the caller. Each
 * public call opens its own session, store and folder, checks the expected UIDVALIDITY generation
 * after opening, and closes folder and store in finally.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.FetchProfile;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessageRemovedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.angus.mail.imap.IMAPFolder;

/**
 * Loads a deterministic message snapshot from an IMAP folder.
 */
public final class ImapMessageBatchReader {
    /**
     * Used for both the connect timeout and the socket read timeout, in milliseconds.
     */
    private static final int IO_TIMEOUT_MS = 20_000;
    /**
     * Number of messages sent in one FETCH command; larger arrays are split into runs of this
     * size.
     */
    private static final int FETCH_BATCH_SIZE = 20;
    /**
     * Messages larger than this are never downloaded whole in one request. loadAll leaves them out
     * of its selection, and load still parses them but without the whole-message fetch.
     */
    private static final int MAX_EAGER_MESSAGE_BYTES = 1_500_000;
    /**
     * Together with PREFETCH_MESSAGE_LIMIT, caps one loadAll batch at 64 messages and 2_000_000
     * bytes of reported size.
     */
    private static final int PREFETCH_BYTE_BUDGET = 2_000_000;
    private static final int PREFETCH_MESSAGE_LIMIT = 64;

    public MessageBatchResult loadAll(
            ConnectionSettings settings,
            String mailboxId,
            Set<String> cachedMessageUids,
            Set<String> refreshMessageUids,
            Set<String> trustedImageSenders,
            long expectedUidValidity
    ) throws Exception {
        ImapMessageActionService.requireKnownGeneration(expectedUidValidity);
        String folderName = required(mailboxId, "IMAP-Ordner");
        Store store = null;
        Folder folder = null;
        try {
            Session session = Session.getInstance(mailProperties());
            store = ImapTransport.create(session, settings);
            ImapTransport.connect(store, settings);
            folder = store.getFolder(folderName);
            if (!folder.exists()) {
                throw new Exception("Der IMAP-Ordner wurde nicht gefunden: " + folderName);
            }
            // Opening read-only, together with mail.imaps.peek, keeps the fetches below from
            // changing message flags such as \Seen.
            folder.open(Folder.READ_ONLY);
            if (!(folder instanceof UIDFolder uidFolder)) {
                throw new Exception("Der IMAP-Server unterstützt keine stabilen Nachrichten-UIDs.");
            }
            // Compared only after the folder is open, so the generation checked is the one the
            // following UIDs belong to.
            ImapMessageActionService.requireCurrentGeneration(uidFolder, expectedUidValidity);

            int messageCount = folder.getMessageCount();
            // An empty folder returns empty results without sending any FETCH.
            if (messageCount < 1) {
                return new MessageBatchResult(Collections.emptySet(), Collections.emptyMap());
            }

            // The array is in sequence-number order, which selectPrefetchMessages walks from the
            // end.
            Message[] messages = folder.getMessages(1, messageCount);
            FetchProfile uidProfile = new FetchProfile();
            uidProfile.add(UIDFolder.FetchProfileItem.UID);
            // UIDs for the whole folder are fetched up front in batches, so readUid below does not
            // send one request per message.
            fetchInBatches(folder, messages, uidProfile);

            Set<String> liveUids = new LinkedHashSet<>();
            List<Message> missingBodies = new ArrayList<>();
            Set<String> cached = cachedMessageUids == null ? Collections.emptySet() : cachedMessageUids;
            Set<String> refresh = refreshMessageUids == null ? Collections.emptySet() : refreshMessageUids;
            for (Message message : messages) {
                long uid = readUid(uidFolder, message);
                // 0 marks a message that was expunged while the snapshot was taken; it is left out
                // of the live set.
                if (uid == 0) {
                    continue;
                }
                // Throwing here instead of skipping keeps liveUids from silently lacking a message
                // that still exists.
                if (uid < 0) {
                    throw new MessagingException("Der IMAP-Ordner lieferte keine vollständige UID-Liste.");
                }
                String key = String.valueOf(uid);
                liveUids.add(key);
                // A message is loaded when its UID is new to the cache or is listed for refresh.
                // For example, with cached {5,6}, refresh {6} and live UIDs 5, 6 and 7, UIDs 6 and
                // 7 are loaded and 5 is not.
                if (!cached.contains(key) || refresh.contains(key)) {
                    missingBodies.add(message);
                }
            }

            // liveUids is still returned, so the caller learns which cached UIDs remain even when
            // nothing needs loading.
            if (missingBodies.isEmpty()) {
                return new MessageBatchResult(liveUids, Collections.emptyMap());
            }

            Message[] candidates = missingBodies.toArray(Message[]::new);
            FetchProfile sizeProfile = new FetchProfile();
            sizeProfile.add(IMAPFolder.FetchProfileItem.SIZE);
            // Sizes are fetched only for candidates, because only they go through the budget
            // selection.
            fetchInBatches(folder, candidates, sizeProfile);

            Message[] messagesToLoad = selectPrefetchMessages(candidates);
            if (messagesToLoad.length == 0) {
                return new MessageBatchResult(liveUids, Collections.emptyMap());
            }

            FetchProfile fetchProfile = new FetchProfile();
            fetchProfile.add(FetchProfile.Item.CONTENT_INFO);
            // Structure is fetched for every selected message first; eagerFetchSmallMessages then
            // downloads the full bodies of those within the per-message limit.
            fetchInBatches(folder, messagesToLoad, fetchProfile);
            eagerFetchSmallMessages(folder, messagesToLoad);
            return new MessageBatchResult(liveUids, parseMessages(uidFolder, messagesToLoad, trustedImageSenders));
        } finally {
            // The folder is closed before the store, and both close calls swallow errors so an
            // exception from the body is not replaced.
            closeQuietly(folder);
            closeQuietly(store);
        }
    }

    /**
     * Walks from the last array element, which in loadAll is the highest sequence number, and
     * keeps messages until 64 are chosen or the byte budget runs out; the result is ordered newest
     * first. Unknown, zero or oversized sizes are skipped without ending the walk, but the first
     * message larger than the remaining budget ends it. Example: sizes from the end of 900_000,
     * 1_600_000, 800_000 and 400_000 select the first and third (300_000 left), skip the second,
     * and stop at 400_000.
     */
    static Message[] selectPrefetchMessages(Message[] newestMissing) throws Exception {
        int remainingBytes = PREFETCH_BYTE_BUDGET;
        List<Message> selected = new ArrayList<>();
        for (int index = newestMissing.length - 1;
             index >= 0 && selected.size() < PREFETCH_MESSAGE_LIMIT;
             index--) {
            Message message = newestMissing[index];
            int size = availableSize(message);
            if (size <= 0 || size > MAX_EAGER_MESSAGE_BYTES) {
                continue;
            }
            if (size > remainingBytes) {
                // Stop at the first message that no longer fits the remaining budget.
                break;
            }
            selected.add(message);
            remainingBytes -= size;
        }
        return selected.toArray(Message[]::new);
    }

    /**
     * Loads the given messages from one IMAP folder.
     */
    public Map<String, MessageContent> load(
            ConnectionSettings settings,
            String mailboxId,
            List<String> uids,
            Set<String> trustedImageSenders,
            long expectedUidValidity
    ) throws Exception {
        if (uids == null || uids.isEmpty()) {
            return Collections.emptyMap();
        }
        ImapMessageActionService.requireKnownGeneration(expectedUidValidity);
        String folderName = required(mailboxId, "IMAP-Ordner");
        Store store = null;
        Folder folder = null;
        try {
            Session session = Session.getInstance(mailProperties());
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
            ImapMessageActionService.requireCurrentGeneration(uidFolder, expectedUidValidity);
            return loadSelected(folder, uidFolder, uids, trustedImageSenders);
        } finally {
            closeQuietly(folder);
            closeQuietly(store);
        }
    }

    /**
     * Parses the UID strings, drops malformed and non-positive ones, and looks the rest up in one
     * request; ["12","x","0"] loads only UID 12. Unlike loadAll there is no budget here: every
     * found message gets its structure, size and UID fetched, and the ones within
     * MAX_EAGER_MESSAGE_BYTES are downloaded whole.
     */
    static Map<String, MessageContent> loadSelected(
            Folder folder,
            UIDFolder uidFolder,
            List<String> uids,
            Set<String> trustedImageSenders
    ) throws Exception {
        List<Long> validUids = new ArrayList<>();
        for (String uid : uids) {
            try {
                long numeric = Long.parseLong(uid);
                if (numeric > 0) {
                    validUids.add(numeric);
                }
            } catch (NumberFormatException ignored) {
                // Skip malformed identifiers while loading the rest of the batch.
            }
        }
        if (validUids.isEmpty()) {
            return Collections.emptyMap();
        }
        long[] uidArray = new long[validUids.size()];
        for (int index = 0; index < validUids.size(); index++) {
            uidArray[index] = validUids.get(index);
        }
        // getMessagesByUID yields null in the slots of UIDs not present in the folder;
        // fetchInBatches and readUid skip such entries.
        Message[] messages = uidFolder.getMessagesByUID(uidArray);
        FetchProfile profile = new FetchProfile();
        profile.add(FetchProfile.Item.CONTENT_INFO);
        profile.add(IMAPFolder.FetchProfileItem.SIZE);
        profile.add(UIDFolder.FetchProfileItem.UID);
        fetchInBatches(folder, messages, profile);
        eagerFetchSmallMessages(folder, messages);
        return parseMessages(uidFolder, messages, trustedImageSenders);
    }

    /**
     * Returns a map keyed by decimal UID, in the order of the input array. Messages without a
     * positive UID are left out rather than raising an error, unlike in loadAll. Sender addresses
     * are normalized before matching, so the trusted set only matches lowercase bare addresses.
     */
    private static Map<String, MessageContent> parseMessages(
            UIDFolder uidFolder,
            Message[] messages,
            Set<String> trustedImageSenders
    ) throws MessagingException {
        Set<String> trusted = trustedImageSenders == null ? Collections.emptySet() : trustedImageSenders;
        Map<String, MessageContent> parsed = new LinkedHashMap<>();
        for (Message message : messages) {
            long uid = readUid(uidFolder, message);
            if (uid <= 0) {
                continue;
            }
            try {
                MessageContent content = MimeMessageParser.parse(message);
                // Remote images are embedded only for senders found in the trusted set.
                if (trusted.contains(normalizeAddress(content.getSenderAddress()))) {
                    content = RemoteImageEmbedder.embed(content);
                }
                parsed.put(String.valueOf(uid), content);
            } catch (Exception ignored) {
                // A malformed message must not prevent the rest of the batch from loading.
            }
        }
        return parsed;
    }

    /**
     * Returns the positive UID, 0 for a null or expunged message, or -1 when the server gives no
     * UID for a message that still exists. The second isExpunged check catches an expunge that
     * happens while the UID is being read.
     */
    private static long readUid(UIDFolder uidFolder, Message message) throws MessagingException {
        if (message == null || message.isExpunged()) {
            return 0;
        }
        try {
            long uid = uidFolder.getUID(message);
            if (uid > 0) {
                return uid;
            }
            // A message expunged meanwhile is skipped; any other missing UID is reported as -1.
            return message.isExpunged() ? 0 : -1;
        } catch (MessageRemovedException expungedDuringSnapshot) {
            return 0;
        }
    }

    /**
     * Returns the size reported by the server, or -1 for null or expunged messages, so callers'
     * size checks reject them.
     */
    private static int availableSize(Message message) throws MessagingException {
        if (message == null || message.isExpunged()) {
            return -1;
        }
        try {
            return message.getSize();
        } catch (MessageRemovedException expungedDuringSnapshot) {
            return -1;
        }
    }

    static String normalizeAddress(String address) {
        if (address == null) {
            return "";
        }
        String normalized = address.trim().toLowerCase(Locale.ROOT);
        int start = normalized.lastIndexOf('<');
        int end = normalized.indexOf('>', start + 1);
        if (start >= 0 && end > start) {
            normalized = normalized.substring(start + 1, end).trim();
        }
        return normalized;
    }

    /**
     * Splits the array into runs of FETCH_BATCH_SIZE and drops null and expunged entries from each
     * run before sending one fetch for it; a run left empty sends nothing. Example: 45 messages
     * become runs of 20, 20 and 5.
     */
    private static void fetchInBatches(Folder folder, Message[] messages, FetchProfile profile)
            throws Exception {
        for (int offset = 0; offset < messages.length; offset += FETCH_BATCH_SIZE) {
            int end = Math.min(offset + FETCH_BATCH_SIZE, messages.length);
            List<Message> batch = new ArrayList<>(end - offset);
            for (int index = offset; index < end; index++) {
                Message message = messages[index];
                if (message != null && !message.isExpunged()) {
                    batch.add(message);
                }
            }
            if (!batch.isEmpty()) {
                folder.fetch(batch.toArray(Message[]::new), profile);
            }
        }
    }

    /**
     * Requests the whole message for each entry of known size up to MAX_EAGER_MESSAGE_BYTES, so
     * the full content arrives in these batched requests. Size 0 passes this check, although
     * selectPrefetchMessages excludes it.
     */
    private static void eagerFetchSmallMessages(Folder folder, Message[] messages) throws Exception {
        List<Message> small = new ArrayList<>();
        for (Message message : messages) {
            int size = availableSize(message);
            if (size >= 0 && size <= MAX_EAGER_MESSAGE_BYTES) {
                small.add(message);
            }
        }
        if (small.isEmpty()) {
            return;
        }
        FetchProfile profile = new FetchProfile();
        profile.add(IMAPFolder.FetchProfileItem.MESSAGE);
        profile.add(UIDFolder.FetchProfileItem.UID);
        fetchInBatches(folder, small.toArray(Message[]::new), profile);
    }

    /**
     * Session settings: SSL for the imaps protocol, the shared timeout, and peek so that reading a
     * body does not set the \Seen flag.
     */
    private static Properties mailProperties() {
        Properties properties = new Properties();
        properties.put("mail.imaps.ssl.enable", "true");
        properties.put("mail.imaps.connectiontimeout", String.valueOf(IO_TIMEOUT_MS));
        properties.put("mail.imaps.timeout", String.valueOf(IO_TIMEOUT_MS));
        properties.put("mail.imaps.peek", "true");
        return properties;
    }

    /**
     * Returns the trimmed value; null or blank input throws IllegalArgumentException naming the
     * label.
     */
    private static String required(String value, String label) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(label + " fehlt.");
        }
        return normalized;
    }

    private static void closeQuietly(Folder folder) {
        try {
            if (folder != null && folder.isOpen()) {
                folder.close(false);
            }
        } catch (Exception ignored) {
            // Closing is best effort after the batch was returned or after an error.
        }
    }

    private static void closeQuietly(Store store) {
        try {
            if (store != null && store.isConnected()) {
                store.close();
            }
        } catch (Exception ignored) {
            // Closing is best effort after the batch was returned or after an error.
        }
    }
}
