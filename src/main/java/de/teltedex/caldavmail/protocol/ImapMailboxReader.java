/*
 * Reads IMAP accounts for display: it connects through ImapTransport, lists and classifies
 * folders, opens one folder read-only and turns its newest messages into MessageHeader rows with
 * sender, subject, recipients, preview text, attachment hints and a display date. Folder listing
 * uses a raw LIST command so NIL hierarchy delimiters survive, and normalizeMailboxes then removes
 * duplicate paths and keeps at most one folder per standard role. Pages of messages are collected
 * backwards from a sequence position by collectHeaderPage, which fetches in batches through
 * readHeaders and fetchNewestFirst before parsing each message. UIDVALIDITY ties the older-page
 * cursor and cached previews to one mailbox generation, so a mismatch yields an empty page, null,
 * or no cache reuse. The only instance state is the attachment-size flag; each public method opens
 * and closes its own store, and every folder it opens is closed in a finally block.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.Address;
import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.FolderClosedException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MailDateFormat;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.angus.mail.iap.Argument;
import org.eclipse.angus.mail.iap.Response;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPMessage;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.imap.protocol.IMAPResponse;
import org.eclipse.angus.mail.imap.protocol.ListInfo;

/**
 * All parsing and fetching logic is static and takes its Store or Folder as an argument, so the
 * package-private static entry points can be driven with any store, while the public methods build
 * their own session from mailProperties.
 */
public final class ImapMailboxReader {
    /**
     * Used for both the connection timeout and the socket read timeout in mailProperties, so a
     * stalled server fails a call after about 20 seconds instead of blocking it.
     */
    private static final int IO_TIMEOUT_MS = 20_000;
    /**
     * Caps the decoded body bytes read for one preview in readLimitedText and also sets the IMAP
     * fetch chunk size, so a preview normally needs a single partial body fetch.
     */
    private static final int PREVIEW_BYTE_LIMIT = 32_768;
    /**
     * When true, readHeaders tries to fetch the body structure together with the headers and
     * computes attachment presence and size; when false every header reports
     * AttachmentMetadata.UNKNOWN.
     */
    private final boolean includeAttachmentSizes;

    /**
     * Attachment sizes are off by default, which saves the per-message structure walk in
     * readHeaders.
     */
    public ImapMailboxReader() { this(false); }
    public ImapMailboxReader(boolean includeAttachmentSizes) { this.includeAttachmentSizes = includeAttachmentSizes; }

    /**
     * Overloads pass null for the mailbox and cache: a null or blank mailboxId makes the private
     * load pick the inbox through requireInbox, and null cachedPreviews means every preview is
     * read from the server.
     */
    public MailSnapshot load(ConnectionSettings settings, int messageLimit) throws Exception {
        return load(settings, messageLimit, null, null);
    }

    public MailSnapshot load(ConnectionSettings settings, int messageLimit, String mailboxId) throws Exception {
        return load(settings, messageLimit, mailboxId, null);
    }

    public MailSnapshot load(ConnectionSettings settings, int messageLimit, String mailboxId,
                             CachedPreviews cachedPreviews) throws Exception {
        return load(settings, messageLimit, mailboxId, cachedPreviews, false);
    }

    /**
     * Takes the preferAccountInbox shortcut: no folder listing and no counts for other folders, so
     * the returned snapshot lists only the inbox entry built by the static loadInbox.
     */
    public MailSnapshot loadInbox(ConnectionSettings settings, int messageLimit,
                                  CachedPreviews cachedPreviews) throws Exception {
        return load(settings, messageLimit, settings.getInboxFolder(), cachedPreviews, true);
    }

    /**
     * Validates the identifier before any network work: UIDs are unsigned 32-bit in IMAP, so the
     * accepted range is 1 to 4294967295, and a UIDVALIDITY of 0 is rejected because uidValidity
     * reports 0 when none is known. Returns null when the folder does not exist or the message
     * cannot be matched.
     */
    public MessageHeader loadByUid(
            ConnectionSettings settings,
            String mailboxId,
            long uid,
            long expectedUidValidity) throws Exception {
        if (mailboxId == null
                || mailboxId.isBlank()
                || uid <= 0
                || uid > 4294967295L
                || expectedUidValidity <= 0) {
            throw new IllegalArgumentException("Ungültige IMAP-Nachrichtenkennung.");
        }
        try (Store store = ImapTransport.create(Session.getInstance(mailProperties()), settings)) {
            ImapTransport.connect(store, settings);
            Folder folder = store.getFolder(mailboxId);
            if (!folder.exists()) return null;
            return loadByUid(folder, uid, expectedUidValidity, includeAttachmentSizes);
        }
    }

    /**
     * Opens the folder read-only, compares UIDVALIDITY first and only then asks for the message,
     * so a UID from an older mailbox generation is never resolved against new contents. The folder
     * must be a UIDFolder or the cast fails.
     */
    static MessageHeader loadByUid(
            Folder folder,
            long uid,
            long expectedUidValidity,
            boolean includeAttachmentSizes) throws Exception {
        try {
            folder.open(Folder.READ_ONLY);
            if (uidValidity(folder) != expectedUidValidity) {
                // A changed UIDVALIDITY means the requested UID no longer identifies the message.
                return null;
            }
            Message message = ((UIDFolder) folder).getMessageByUID(uid);
            if (message == null) return null;
            // Runs the normal header pipeline with strict UIDs and an empty preview cache; because
            // readHeaders skips expunged and \Deleted messages, the list can be empty, and the UID
            // filter then yields null.
            return readHeaders(folder, new Message[] { message }, Collections.emptyMap(), includeAttachmentSizes, false, true)
                    .stream()
                    .filter(header -> header.getUid().equals(Long.toString(uid)))
                    .findFirst()
                    .orElse(null);
        } finally { closeQuietly(folder); }
    }

    /**
     * Returns up to limit headers whose UIDs are below beforeUid, newest first. beforeUid of 1 or
     * less is rejected because no valid UID lies below 1, and the page size is kept between 1 and
     * 50.
     */
    public OlderPage loadOlder(
            ConnectionSettings settings,
            String mailboxId,
            long expectedUidValidity,
            long beforeUid,
            int limit,
            boolean sent) throws Exception {
        if (mailboxId == null
                || mailboxId.isBlank()
                || beforeUid <= 1
                || expectedUidValidity <= 0
                || limit < 1
                || limit > 50) {
            throw new IllegalArgumentException("Ungültige Grenzen für ältere Nachrichten.");
        }
        try (Store store = ImapTransport.create(Session.getInstance(mailProperties()), settings)) {
            ImapTransport.connect(store, settings);
            Folder folder = requireFolder(store, mailboxId);
            try {
                folder.open(Folder.READ_ONLY);
                long currentValidity = uidValidity(folder);
                if (currentValidity != expectedUidValidity) {
                    // The caller's cursor belongs to another mailbox generation, so an empty page
                    // marked as reaching the start is returned along with the new UIDVALIDITY,
                    // letting the caller discard its cursor and reload.
                    return new OlderPage(currentValidity, Collections.emptyList(), true);
                }
                UIDFolder uidFolder = (UIDFolder) folder;
                // Each probe of the binary search fetches the UID of one sequence number; a
                // missing UID aborts the page because the search relies on every probe being a
                // real UID.
                int start = lastSequenceBeforeUid(folder.getMessageCount(), beforeUid, sequence -> {
                    long uid = uidFolder.getUID(folder.getMessage(sequence));
                    if (uid <= 0) throw new MessagingException("IMAP-UID konnte nicht ermittelt werden.");
                    return uid;
                });
                return collectHeaderPage(
                        folder,
                        start,
                        beforeUid,
                        limit,
                        Collections.emptyMap(),
                        includeAttachmentSizes,
                        sent,
                        currentValidity);
            } finally { closeQuietly(folder); }
        }
    }

    /**
     * Binary search for the highest sequence number whose UID is below beforeUid, relying on IMAP
     * UIDs rising strictly with sequence numbers. Returns 0 when no message qualifies. Example:
     * UIDs 3, 7, 9, 15 and beforeUid 10: middle 3 has UID 9, so lower becomes 3; middle 4 has UID
     * 15, so upper becomes 3 and the result is sequence 3.
     */
    static int lastSequenceBeforeUid(int messageCount, long beforeUid, UidAtSequence uidAt)
            throws Exception {
        int lower = 0;
        int upper = messageCount;
        while (lower < upper) {
            // The +1 biases middle upward so that setting lower to middle always makes progress;
            // with lower 3 and upper 4 middle is 4, not 3, which avoids an endless loop.
            int middle = lower + ((upper - lower) / 2) + 1;
            if (uidAt.uid(middle) < beforeUid) lower = middle;
            else upper = middle - 1;
        }
        return lower;
    }

    /**
     * Lists folders without current counts, so unread and total counts are reported as 0 and no
     * folder status is queried for each entry.
     */
    public List<MailboxInfo> listFolders(ConnectionSettings settings) throws Exception {
        try (Store store = ImapTransport.create(Session.getInstance(mailProperties()), settings)) {
            ImapTransport.connect(store, settings);
            return loadMailboxes(store, settings.getMailboxOverrides(), false);
        }
    }

    /**
     * Message count must lie between 1 and 500. The store and the opened folder are closed in the
     * finally block in that order; on the preferAccountInbox branch the inbox variable stays null
     * because the static loadInbox closes its own folder.
     */
    private MailSnapshot load(ConnectionSettings settings, int messageLimit, String mailboxId,
                              CachedPreviews cachedPreviews, boolean preferAccountInbox)
            throws Exception {
        if (messageLimit < 1 || messageLimit > 500) {
            throw new IllegalArgumentException("Die Anzahl der Nachrichten muss zwischen 1 und 500 liegen.");
        }
        Store store = null;
        Folder inbox = null;
        try {
            Session session = Session.getInstance(mailProperties());
            store = ImapTransport.create(session, settings);
            ImapTransport.connect(store, settings);
            if (preferAccountInbox) {
                Folder roleOverride = ImapMailboxRoles.override(store, settings, MailboxRole.INBOX);
                // A configured inbox override wins; otherwise the literal INBOX name is used, and
                // the mailboxId argument plays no part on this branch.
                return loadInbox(
                        roleOverride == null ? store.getFolder("INBOX") : roleOverride,
                        messageLimit,
                        cachedPreviews,
                        includeAttachmentSizes);
            }

            // Counts are included here because the snapshot shows them next to each folder.
            List<MailboxInfo> mailboxes = loadMailboxes(store, settings.getMailboxOverrides(), true);
            // A blank id means the account inbox, resolved with the override, the normalized role
            // list and then the literal name; any other id must name an existing folder that holds
            // messages.
            inbox = mailboxId == null || mailboxId.isBlank()
                    ? requireInbox(store, settings, mailboxes)
                    : requireFolder(store, mailboxId);
            inbox.open(Folder.READ_ONLY);
            long uidValidity = uidValidity(inbox);
            long uidNext = uidNext(inbox);
            // Cached previews are reused only when their mailbox path and UIDVALIDITY match the
            // opened folder, because UIDs are the cache keys.
            Map<String, String> cached = cachedPreviews == null
                    ? Collections.emptyMap()
                    : cachedPreviews.forMailbox(inbox, uidValidity);
            String openedName = inbox.getFullName();
            // The opened folder counts as a sent folder only if the normalized list gave it the
            // SENT role; this switches displayDate to prefer the Date header.
            boolean sentFolder = mailboxes.stream().anyMatch(mailbox -> mailbox.getRole() == MailboxRole.SENT
                    && mailbox.getFullName().equals(openedName));
            return new MailSnapshot(
                    mailboxes,
                    loadHeaders(inbox, messageLimit, cached, includeAttachmentSizes, sentFolder),
                    uidValidity,
                    uidNext);
        } finally {
            closeQuietly(inbox);
            closeQuietly(store);
        }
    }

    /**
     * Uses the literal INBOX folder and never computes attachment sizes.
     */
    static MailSnapshot loadInbox(
            Store store,
            int messageLimit,
            CachedPreviews cachedPreviews) throws Exception {
        return loadInbox(store.getFolder("INBOX"), messageLimit, cachedPreviews, false);
    }

    /**
     * Opens the folder read-only, reads UIDVALIDITY and UIDNEXT before the headers so the snapshot
     * describes the state the headers were read from, and closes the folder in finally even if
     * fetching fails.
     */
    static MailSnapshot loadInbox(
            Folder inbox,
            int messageLimit,
            CachedPreviews cachedPreviews,
            boolean includeAttachmentSizes) throws Exception {
        try {
            inbox.open(Folder.READ_ONLY);
            long uidValidity = uidValidity(inbox);
            long uidNext = uidNext(inbox);
            Map<String, String> cached = cachedPreviews == null
                    ? Collections.emptyMap()
                    : cachedPreviews.forMailbox(inbox, uidValidity);
            List<MessageHeader> messages = loadHeaders(
                    inbox,
                    messageLimit,
                    cached,
                    includeAttachmentSizes,
                    false);
            // Builds the single mailbox entry with a fixed display name of INBOX and counts
            // clamped to zero, since the folder API may return negative counts when they are
            // unknown.
            MailboxInfo mailbox = new MailboxInfo(
                    inbox.getFullName(), "INBOX",
                    safeCount(inbox.getUnreadMessageCount()),
                    safeCount(inbox.getMessageCount()),
                    MailboxRole.INBOX);
            return new MailSnapshot(List.of(mailbox), messages, uidValidity, uidNext);
        } finally {
            closeQuietly(inbox);
        }
    }

    /**
     * Returns 0 for folders without UID support; 0 never matches an expected validity in loadOlder
     * or loadByUid and disables the preview cache in CachedPreviews.forMailbox.
     */
    private static long uidValidity(Folder inbox) throws MessagingException {
        return inbox instanceof UIDFolder uidFolder ? uidFolder.getUIDValidity() : 0L;
    }

    /**
     * UIDNEXT is optional: a failure or a negative value becomes 0 instead of failing the whole
     * snapshot.
     */
    private static long uidNext(Folder inbox) {
        try {
            return inbox instanceof UIDFolder uidFolder ? Math.max(0L, uidFolder.getUIDNext()) : 0L;
        } catch (MessagingException e) {
            return 0L;
        }
    }

    /**
     * Resolves the id below the default folder and accepts only existing folders that can hold
     * messages, so a pure container folder is rejected before it is opened.
     */
    private static Folder requireFolder(Store store, String mailboxId) throws Exception {
        Folder folder = store.getDefaultFolder().getFolder(mailboxId);
        if (!folder.exists() || (folder.getType() & Folder.HOLDS_MESSAGES) == 0) {
            throw new Exception("Der ausgewählte IMAP-Ordner wurde nicht gefunden.");
        }
        return folder;
    }

    static List<MailboxInfo> loadMailboxes(Store store) throws Exception {
        return loadMailboxes(store, Collections.emptyMap(), true);
    }

    /**
     * Keeps folders that hold messages, subfolders or both. A folder is selectable only if it
     * holds messages and carries neither \Noselect nor \NonExistent, and counts are asked for only
     * for selectable folders when includeCurrentCounts is set; all other counts stay 0.
     */
    static List<MailboxInfo> loadMailboxes(
            Store store,
            Map<MailboxRole, String> roleOverrides,
            boolean includeCurrentCounts) throws Exception {
        List<MailboxInfo> mailboxes = new ArrayList<>();
        for (Folder folder : listedFolders(store)) {
            int type = folder.getType();
            if ((type & Folder.HOLDS_FOLDERS) != 0 || (type & Folder.HOLDS_MESSAGES) != 0) {
                String[] attributes = attributes(folder);
                boolean openable = (type & Folder.HOLDS_MESSAGES) != 0
                        && Arrays.stream(attributes).noneMatch(attribute ->
                                attribute.equalsIgnoreCase("\\Noselect")
                                        || attribute.equalsIgnoreCase("\\NonExistent"));
                // Role classification sees the full path, the LIST attributes and the configured
                // overrides; normalizeMailboxes later resolves several folders claiming the same
                // role.
                MailboxRole role = ImapMailboxRoles.classify(folder.getFullName(), attributes, roleOverrides);
                // A separator of 0 marks a folder without hierarchy delimiter (see listedFolders)
                // and is stored as an empty string.
                char delimiter = folder.getSeparator();
                mailboxes.add(new MailboxInfo(folder.getFullName(), folder.getName(),
                        openable && includeCurrentCounts
                                ? safeCount(folder.getUnreadMessageCount())
                                : 0,
                        openable && includeCurrentCounts ? safeCount(folder.getMessageCount()) : 0,
                        role,
                        delimiter == 0 ? "" : String.valueOf(delimiter),
                        openable));
            }
        }
        return normalizeMailboxes(mailboxes);
    }

    /**
     * Stores that are not Angus IMAP stores fall back to the plain list call. For IMAP the LIST
     * command is sent directly so each untagged row can be inspected for a NIL delimiter before
     * its folder object is built.
     */
    private static Folder[] listedFolders(Store store) throws Exception {
        Folder root = store.getDefaultFolder();
        if (!(store instanceof IMAPStore) || !(root instanceof IMAPFolder imapRoot)) {
            return root.list("*");
        }
        // doCommand runs the lambda on the folder's protocol connection, so the raw LIST and the
        // handling of its responses happen on one connection.
        return (Folder[]) imapRoot.doCommand(protocol -> {
            Argument arguments = new Argument();
            arguments.writeString("");
            arguments.writeString("*");
            Response[] responses = protocol.command("LIST", arguments);
            List<Folder> folders = new ArrayList<>();
            for (int index = 0; index < responses.length; index++) {
                if (!(responses[index] instanceof IMAPResponse row)
                        || !row.keyEquals("LIST")) {
                    continue;
                }
                String raw = responses[index].toString();
                ListInfo info = new ListInfo(row);
                // Looks for NIL in the delimiter position of the raw untagged LIST line, right
                // after the parenthesised attribute list.
                if (raw
                        .matches("(?is)^\\*\\s+LIST\\s+\\([^)]*\\)\\s+NIL\\s+.*")) {
                    // A NIL delimiter means the mailbox has no hierarchy delimiter.
                    info.separator = 0;
                }
                // ListedFolder builds the folder straight from the parsed ListInfo, carrying over
                // the adjusted separator and the attributes without another LIST.
                folders.add(new ListedFolder(info, (IMAPStore) store));
                // Consumed LIST rows are nulled so notifyResponseHandlers passes only the
                // remaining untagged responses to the registered handlers.
                responses[index] = null;
            }
            protocol.notifyResponseHandlers(responses);
            // The last response is the tagged completion; handleResult lets the protocol react to
            // a NO or BAD result instead of returning a partial folder list.
            protocol.handleResult(responses[responses.length - 1]);
            return folders.toArray(Folder[]::new);
        });
    }

    /**
     * Works in three passes: one entry per trimmed path, with INBOX matched case-insensitively and
     * the better duplicate kept; one best folder per non-CUSTOM role; then every other folder that
     * claimed a standard role is demoted to CUSTOM. Example: INBOX/Sent and Sent both classified
     * SENT with equal counts keeps Sent as SENT, because its path is shallower, and lists
     * INBOX/Sent as CUSTOM.
     */
    static List<MailboxInfo> normalizeMailboxes(List<MailboxInfo> mailboxes) {
        Map<String, MailboxInfo> uniquePaths = new LinkedHashMap<>();
        for (MailboxInfo mailbox : mailboxes) {
            String path = mailbox.getFullName().trim();
            // Only INBOX is case-insensitive in IMAP, so other paths keep their exact spelling as
            // keys and Work and work stay separate.
            String key = path.equalsIgnoreCase("INBOX") ? "INBOX" : path;
            MailboxInfo existing = uniquePaths.get(key);
            if (existing == null || isBetterMailbox(mailbox, existing)) uniquePaths.put(key, mailbox);
        }
        List<MailboxInfo> unique = new ArrayList<>(uniquePaths.values());
        Map<MailboxRole, MailboxInfo> selectedStandard = new EnumMap<>(MailboxRole.class);
        for (MailboxInfo mailbox : unique) {
            if (mailbox.getRole() == MailboxRole.CUSTOM) continue;
            MailboxInfo existing = selectedStandard.get(mailbox.getRole());
            if (existing == null || isBetterMailbox(mailbox, existing)) {
                selectedStandard.put(mailbox.getRole(), mailbox);
            }
        }

        List<MailboxInfo> unambiguous = new ArrayList<>();
        for (MailboxInfo mailbox : unique) {
            // Identity comparison is intended: the selected object for a role is the exact
            // instance taken from the unique list.
            if (mailbox.getRole() != MailboxRole.CUSTOM
                    && selectedStandard.get(mailbox.getRole()) != mailbox) {
                unambiguous.add(new MailboxInfo(mailbox.getFullName(), mailbox.getDisplayName(),
                        mailbox.getUnreadCount(), mailbox.getTotalCount(), MailboxRole.CUSTOM,
                        mailbox.getHierarchyDelimiter(), mailbox.isSelectable()));
            } else {
                unambiguous.add(mailbox);
            }
        }
        // Standard roles come first in the roleOrder sequence, then custom folders. Custom folders
        // sort by full path so subfolders stay next to their parents; standard folders sort by
        // display name, all case-insensitively.
        unambiguous.sort(Comparator
                .comparingInt((MailboxInfo mailbox) -> roleOrder(mailbox.getRole()))
                .thenComparing(mailbox -> mailbox.getRole() == MailboxRole.CUSTOM
                                ? mailbox.getFullName()
                                : mailbox.getDisplayName(),
                        String.CASE_INSENSITIVE_ORDER));
        return unambiguous;
    }

    /**
     * Tie-break order: selectable before not selectable, then more messages, then more unread,
     * then fewer path separators, then the alphabetically smaller path ignoring case. Counts are 0
     * when counts were not loaded, so listFolders decides by selectability and depth.
     */
    private static boolean isBetterMailbox(MailboxInfo candidate, MailboxInfo existing) {
        if (candidate.isSelectable() != existing.isSelectable()) {
            return candidate.isSelectable();
        }
        if (candidate.getTotalCount() != existing.getTotalCount()) {
            return candidate.getTotalCount() > existing.getTotalCount();
        }
        if (candidate.getUnreadCount() != existing.getUnreadCount()) {
            return candidate.getUnreadCount() > existing.getUnreadCount();
        }
        int candidateDepth = pathDepth(candidate.getFullName());
        int existingDepth = pathDepth(existing.getFullName());
        if (candidateDepth != existingDepth) return candidateDepth < existingDepth;
        return candidate.getFullName().compareToIgnoreCase(existing.getFullName()) < 0;
    }

    /**
     * Counts every slash, backslash and dot, whatever the folder's real delimiter is. Example:
     * INBOX.Work/Old has depth 2, Sent has depth 0.
     */
    private static int pathDepth(String path) {
        int depth = 0;
        for (int index = 0; index < path.length(); index++) {
            char value = path.charAt(index);
            if (value == '/' || value == '\\' || value == '.') depth++;
        }
        return depth;
    }

    /**
     * Resolution order: the configured inbox override, then the first normalized mailbox with the
     * INBOX role, which after normalization is at most one, then the literal INBOX folder, which
     * must exist.
     */
    private static Folder requireInbox(
            Store store,
            ConnectionSettings settings,
            List<MailboxInfo> mailboxes)
            throws Exception {
        Folder roleOverride = ImapMailboxRoles.override(store, settings, MailboxRole.INBOX);
        if (roleOverride != null) return roleOverride;
        for (MailboxInfo mailbox : mailboxes) {
            if (mailbox.getRole() == MailboxRole.INBOX) {
                return store.getFolder(mailbox.getFullName());
            }
        }
        Folder inbox = store.getFolder("INBOX");
        if (!inbox.exists()) {
            throw new Exception("Der Posteingang des IMAP-Kontos wurde nicht gefunden.");
        }
        return inbox;
    }

    /**
     * Starts at the highest sequence number, so the newest messages come first; Long.MAX_VALUE as
     * cursor means no UID cutoff and non-strict UIDs, and only the message list of the page is
     * kept.
     */
    private static List<MessageHeader> loadHeaders(Folder inbox, int limit,
                                                   Map<String, String> cachedPreviews,
                                                   boolean includeAttachmentSizes, boolean sentFolder)
            throws Exception {
        return collectHeaderPage(
                inbox,
                inbox.getMessageCount(),
                Long.MAX_VALUE,
                limit,
                cachedPreviews,
                includeAttachmentSizes,
                sentFolder,
                0).messages();
    }

    /**
     * Walks backwards from startPosition in windows sized to the number of headers still missing.
     * Because deleted or expunged messages and messages at or above the cursor are dropped, a
     * window can yield fewer rows, and the loop then reads further back. Example: limit 20 from
     * position 100 reads 81 to 100; if three are deleted, 17 remain and the next window is 78 to
     * 80.
     */
    private static OlderPage collectHeaderPage(
            Folder folder,
            int startPosition,
            long beforeUid,
            int limit,
            Map<String, String> cachedPreviews,
            boolean includeAttachmentSizes,
            boolean sentFolder,
            long uidValidity) throws Exception {
        List<MessageHeader> elements = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        int position = startPosition;
        // Stops at the first message or once the limit is reached; when the loop ends because
        // position hit 0, reachedStart is true.
        while (position > 0 && elements.size() < limit) {
            int wanted = limit - elements.size();
            // Clamped to 1 so the last window never asks for sequence numbers below the first
            // message.
            int first = Math.max(1, position - wanted + 1);
            for (MessageHeader header : readHeaders(
                    folder,
                    folder.getMessages(first, position),
                    cachedPreviews,
                    includeAttachmentSizes,
                    sentFolder,
                    beforeUid != Long.MAX_VALUE)) {
                // Only on older-page requests: any header whose UID is at or above the cursor is
                // left out so the page holds only older messages.
                if (beforeUid != Long.MAX_VALUE && Long.parseLong(header.getUid()) >= beforeUid) {
                    continue;
                }
                // The seen set keeps one header per UID string, which matters when UIDs fall back
                // to message numbers.
                if (seen.add(header.getUid())) elements.add(header);
            }
            position = first - 1;
        }
        return new OlderPage(uidValidity, List.copyOf(elements), position <= 0);
    }

    /**
     * Fetches flags, UID, INTERNALDATE and all headers in batches, then builds headers from the
     * fetched data in reverse array order, newest first. With requireContiguousUids every message
     * must report a real UID from the folder, which must then be a UIDFolder.
     */
    static List<MessageHeader> readHeaders(
            Folder inbox,
            Message[] messages,
            Map<String, String> cachedPreviews,
            boolean includeAttachmentSizes,
            boolean sentFolder,
            boolean requireContiguousUids) throws Exception {
        FetchProfile profile = new FetchProfile();
        profile.add(FetchProfile.Item.FLAGS);
        profile.add(UIDFolder.FetchProfileItem.UID);
        profile.add(IMAPFolder.FetchProfileItem.INTERNALDATE);
        profile.add(IMAPFolder.FetchProfileItem.HEADERS);
        // richMetadata records whether the body structure really arrived; only then is attachment
        // metadata read, otherwise it stays UNKNOWN.
        boolean richMetadata = includeAttachmentSizes;
        if (includeAttachmentSizes) {
            // Try to fetch the body structure along with the headers; if the server
            // refuses, fall back to headers only and report attachment sizes as unknown.
            FetchProfile richProfile = new FetchProfile();
            for (FetchProfile.Item item : profile.getItems()) {
                richProfile.add(item);
            }
            richProfile.add(FetchProfile.Item.CONTENT_INFO);
            try {
                fetchNewestFirst(inbox, messages, richProfile);
            } catch (MessagingException fetchFailure) {
                // A closed folder cannot serve the plain fetch either, so that failure is
                // rethrown; other fetch failures retry without the structure.
                if (fetchFailure instanceof FolderClosedException) throw fetchFailure;
                richMetadata = false;
            }
        }
        if (!richMetadata) {
            fetchNewestFirst(inbox, messages, profile);
        }
        UIDFolder uidFolder = inbox instanceof UIDFolder ? (UIDFolder) inbox : null;
        // Messages whose cached preview is missing or unusable need the MIME structure to find a
        // text part.
        Message[] missingPreviews = messagesWithoutCachedPreview(messages, uidFolder, cachedPreviews);
        // The extra structure fetch covers only those messages; when attachment sizes were
        // requested this step is skipped.
        if (!includeAttachmentSizes && missingPreviews.length > 0) {
            FetchProfile structureProfile = new FetchProfile();
            structureProfile.add(FetchProfile.Item.CONTENT_INFO);
            fetchNewestFirst(inbox, missingPreviews, structureProfile);
        }
        List<MessageHeader> elements = new ArrayList<>();
        // The array is ordered by ascending sequence number, so walking it from the end gives
        // newest-first output.
        for (int index = messages.length - 1; index >= 0; index--) {
            Message message = messages[index];
            // Messages removed or flagged \Deleted by another client are skipped, so the result
            // can be shorter than the input.
            if (message.isExpunged() || message.isSet(Flags.Flag.DELETED)) continue;
            // In strict mode every message must have a real UID; no message-number fallback.
            long rawUid = requireContiguousUids ? uidFolder.getUID(message) : 0;
            if (requireContiguousUids && rawUid <= 0) {
                throw new MessagingException("IMAP-UID konnte nicht ermittelt werden.");
            }
            // The UID string is also the preview cache key, and the fallback form must match the
            // key used in messagesWithoutCachedPreview.
            String uid = requireContiguousUids
                    ? String.valueOf(rawUid)
                    : messageUid(message, uidFolder);
            InternetAddress author = senderFromHeaders(message);
            java.util.Date receivedDate = receivedDate(message);
            String subject = subjectFromHeaders(message);
            // Cached text goes through the same sanitizer as fresh text, so entries stored before
            // the CSS filtering are cleaned or rejected too.
            String cachedPreview = sanitizePreview(safe(cachedPreviews.get(uid)), false);
            // An empty or CSS-like cached value counts as a miss and the preview is read from the
            // message body.
            if (!isUsableCachedPreview(cachedPreview)) cachedPreview = loadPreview(message);
            boolean seen = message.isSet(Flags.Flag.SEEN);
            boolean starred = message.isSet(Flags.Flag.FLAGGED);
            AttachmentMetadata attachmentMetadata = richMetadata
                    ? attachmentMetadata(message, 0)
                    : AttachmentMetadata.UNKNOWN;
            elements.add(new MessageHeader(
                    uid,
                    inbox.getFullName(),
                    displayName(author),
                    author == null ? "" : safe(author.getAddress()),
                    subject,
                    cachedPreview,
                    receivedDate == null ? 0 : receivedDate.getTime(),
                    seen,
                    starred,
                    recipientLabels(message),
                    attachmentMetadata.bytes(),
                    attachmentMetadata.present(),
                    displayDate(message, receivedDate, sentFolder)));
        }
        return elements;
    }

    /**
     * Depth starts at 0 for the whole message and grows by one for each nested multipart.
     */
    static AttachmentMetadata attachmentMetadata(Part part, int depth) {
        // Attachment presence and size are optional; any failure while reading the
        // structure leaves them unknown so the header list stays displayable.
        try {
            return readAttachmentMetadata(part, depth);
        } catch (Exception ignored) {
            return AttachmentMetadata.UNKNOWN;
        }
    }

    /**
     * Classifies one MIME part: explicit attachments, attached messages and named parts count as
     * attachments with their size; multiparts add up their children; anything else contributes
     * nothing. Nesting deeper than 32 levels is reported as unknown.
     */
    private static AttachmentMetadata readAttachmentMetadata(Part part, int depth) throws Exception {
        if (depth > 32) return AttachmentMetadata.UNKNOWN;
        String filename = part.getFileName();
        String disposition = part.getDisposition();
        boolean explicitAttachment = "attachment".equalsIgnoreCase(disposition);
        // Inline images and images referenced by Content-ID belong to the visible body.
        if (!explicitAttachment
                && part.isMimeType("image/*")) {
            // An image that is inline or has a Content-ID is treated as part of the body and
            // contributes neither presence nor bytes, even when it has a filename.
            if ("inline".equalsIgnoreCase(disposition)
                    || part instanceof MimePart mimePart && mimePart.getContentID() != null) {
                return AttachmentMetadata.NONE;
            }
        }
        if (explicitAttachment
                || part.isMimeType("message/rfc822")
                || filename != null && !filename.isBlank()) {
            // The size of a whole IMAPMessage is not read and counts as unknown; for other parts a
            // negative size from getSize also becomes null.
            int size = part instanceof IMAPMessage ? -1 : part.getSize();
            return new AttachmentMetadata(true, size >= 0 ? (long) size : null);
        }
        if (part.isMimeType("multipart/*")) {
            Object content = part.getContent();
            if (content instanceof Multipart multipart) {
                boolean present = false;
                long total = 0L;
                boolean totalComplete = true;
                for (int index = 0; index < multipart.getCount(); index++) {
                    AttachmentMetadata child =
                            attachmentMetadata(multipart.getBodyPart(index), depth + 1);
                    // Presence is true if any child has an attachment, even when some child sizes
                    // are unknown.
                    present |= child.present();
                    if (child.bytes() == null) {
                        totalComplete = false;
                    } else {
                        total += child.bytes();
                    }
                }
                // The byte total is reported only when every child's size is known. Example:
                // children of 1200 bytes and unknown give present true and bytes null; children of
                // 1200 and 0 give 1200.
                return new AttachmentMetadata(present, totalComplete ? total : null);
            }
            // A multipart whose content is not a Multipart object has unknown attachments.
            return AttachmentMetadata.UNKNOWN;
        }
        return AttachmentMetadata.NONE;
    }

    /**
     * Builds a single recipient line from the raw To, Cc and Bcc headers in that order, expanding
     * groups into their members. Example: To undisclosed-recipients:; with no other recipients
     * yields that group label alone; with one real Cc address only the address is shown.
     */
    static String recipientLabels(Message message) throws Exception {
        List<String> recipients = new ArrayList<>();
        List<String> emptyGroups = new ArrayList<>();
        for (String header : List.of("To", "Cc", "Bcc")) {
            String[] values = message.getHeader(header);
            if (values == null) continue;
            for (String value : values) {
                String decoded = MimeUtility.unfold(value);
                try {
                    // Parsing is strict; on an AddressException the rest of that header value is
                    // not parsed address by address.
                    for (InternetAddress address : InternetAddress.parseHeader(decoded, true)) {
                        if (!address.isGroup()) {
                            recipients.add(address.toUnicodeString());
                        } else {
                            InternetAddress[] members = address.getGroup(true);
                            if (members == null || members.length == 0) {
                                emptyGroups.add(address.toUnicodeString());
                            } else {
                                for (InternetAddress member : members) {
                                    recipients.add(member.toUnicodeString());
                                }
                            }
                        }
                    }
                } catch (AddressException ignored) {
                    // An unparsable header value is still shown: decoded from MIME encoded-words
                    // where possible, otherwise as the unfolded raw text.
                    try {
                        recipients.add(MimeUtility.decodeText(decoded));
                    } catch (UnsupportedEncodingException decodingFailure) {
                        recipients.add(decoded);
                    }
                }
            }
        }
        // Empty groups such as `undisclosed-recipients:;` are shown only when there are no real recipients.
        String joined = String.join(", ",
                recipients.isEmpty() ? emptyGroups : recipients);
        // Any remaining CR or LF together with the indentation after it becomes a single space, so
        // the label stays on one line.
        return joined.replaceAll("[\\r\\n]+[ \t]*", " ");
    }

    /**
     * Uses the same UID-or-message-number key as the cache lookup in readHeaders, so both agree on
     * which messages miss a preview.
     */
    private static Message[] messagesWithoutCachedPreview(
            Message[] messages, UIDFolder uidFolder, Map<String, String> cachedPreviews) throws Exception {
        List<Message> missing = new ArrayList<>();
        for (Message message : messages) {
            if (!isUsableCachedPreview(cachedPreviews.get(messageUid(message, uidFolder)))) {
                missing.add(message);
            }
        }
        return missing.toArray(Message[]::new);
    }

    /** Returns the message UID, or the folder-local message number when no UID is available. */
    private static String messageUid(Message message, UIDFolder uidFolder) throws Exception {
        long value = uidFolder == null ? message.getMessageNumber() : uidFolder.getUID(message);
        if (value < 1) value = message.getMessageNumber();
        return String.valueOf(value);
    }

    /**
     * Fetching in batches of 10 bounds each IMAP FETCH command. Example: 25 messages are fetched
     * as indices 15 to 24, then 5 to 14, then 0 to 4.
     */
    private static void fetchNewestFirst(Folder folder, Message[] messages, FetchProfile profile)
            throws Exception {
        // Fetch in small batches, starting with the newest messages at the end of the array.
        final int batchSize = 10;
        // The last batch is shorter when the length is not a multiple of 10; start is clamped to
        // 0.
        for (int end = messages.length; end > 0; end -= batchSize) {
            int start = Math.max(0, end - batchSize);
            Message[] batch = new Message[end - start];
            System.arraycopy(messages, start, batch, 0, batch.length);
            folder.fetch(batch, profile);
        }
    }


    /**
     * Only the first address is used, and only if it is an InternetAddress; otherwise the sender
     * counts as unknown.
     */
    private static InternetAddress firstSender(Address[] addresses) {
        if (addresses == null || addresses.length == 0
                || !(addresses[0] instanceof InternetAddress sender)) return null;
        return sender;
    }

    /** Parses the raw From header and returns its first address, or null. */
    private static InternetAddress senderFromHeaders(Message message) {
        try {
            String value = firstHeader(message, "From");
            return value.isEmpty() ? null : firstSender(InternetAddress.parseHeader(value, false));
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Decodes the raw Subject header, falling back to a placeholder when it is empty or unreadable. */
    private static String subjectFromHeaders(Message message) {
        try {
            String value = firstHeader(message, "Subject");
            // decodeText turns RFC 2047 encoded-words into text; an empty or whitespace-only
            // result becomes the placeholder via emptySubject.
            return emptySubject(value.isEmpty() ? value : MimeUtility.decodeText(value));
        } catch (Exception ignored) {
            return "(Kein Betreff)";
        }
    }

    /**
     * On an IMAP message this is the server's INTERNALDATE, fetched in readHeaders; a failure
     * yields null and a timestamp of 0 in the header.
     */
    private static java.util.Date receivedDate(Message message) {
        try {
            return message.getReceivedDate();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Picks the date shown in the list. Sent folders try the Date header first, since that is when
     * the message was written; all folders then try the Received headers and Delivery-Date, and
     * non-sent folders use Date only after those. INTERNALDATE is the last resort and 0 means no
     * date at all.
     */
    static long displayDate(Message message, java.util.Date receivedDate, boolean sentFolder) {
        Date displayed = null;
        try {
            if (sentFolder) displayed = parseHeaderDate(firstHeader(message, "Date"));
            if (displayed == null) {
                // Received headers are read in header order; the first whose text after the last
                // semicolon parses wins, and that text is where the standard places the timestamp.
                String[] received = message.getHeader("Received");
                if (received != null) {
                    for (String value : received) {
                        int separator = value.lastIndexOf(';');
                        if (separator >= 0) {
                            displayed = parseHeaderDate(value.substring(separator + 1));
                            if (displayed != null) break;
                        }
                    }
                }
            }
            // A missing header gives an empty string, which fails to parse and leaves the value
            // null.
            if (displayed == null) displayed = parseHeaderDate(firstHeader(message, "Delivery-Date"));
            if (displayed == null && !sentFolder) displayed = parseHeaderDate(firstHeader(message, "Date"));
        } catch (MessagingException ignored) {
            // Fall back to the IMAP INTERNALDATE already fetched for this message.
        }
        if (displayed == null) displayed = receivedDate;
        return displayed == null ? 0L : displayed.getTime();
    }

    private static java.util.Date parseHeaderDate(String value) {
        try {
            // Header values are unfolded and trimmed before parsing; unparsable text, including an
            // empty string, returns null instead of throwing.
            return new MailDateFormat().parse(MimeUtility.unfold(value).trim());
        } catch (ParseException ignored) {
            return null;
        }
    }

    /**
     * Returns the trimmed first value or an empty string, so callers never see null.
     */
    private static String firstHeader(Message message, String name) throws MessagingException {
        String[] values = message.getHeader(name);
        return values == null || values.length == 0 ? "" : safe(values[0]);
    }

    /**
     * Prefers a text/plain part and falls back to text/html, reads at most PREVIEW_BYTE_LIMIT
     * bytes, converts and sanitizes the text, then removes CSS comments, MIME boundary-like lines
     * at the start and extra whitespace.
     */
    private static String loadPreview(Message message) {
        String unavailable = "Keine Textvorschau verfügbar";
        try {
            // Peek mode on this message reads the body with BODY.PEEK, as the session property
            // does, so building a preview leaves the \Seen flag as it was.
            if (message instanceof IMAPMessage imapMessage) imapMessage.setPeek(true);
            Part plain = findTextPart(message, "text/plain", 0);
            boolean html = false;
            if (plain == null) {
                plain = findTextPart(message, "text/html", 0);
                html = plain != null;
            }
            if (plain == null) return unavailable;
            String value = sanitizePreview(readLimitedText(plain), html);
            // Example for the boundary rule: a preview starting with --_000_part Hello becomes
            // Hello.
            String sanitized = stripLeadingCss(value)
                    .replaceAll("(?s)/\\*.*?\\*/", " ")
                    .replaceAll("(?s)^\\s*(--[-=_A-Za-z0-9.]+\\s*)+", "")
                    .replaceAll("\\s+", " ")
                    .trim();
            return sanitized.isEmpty() ? unavailable : sanitized;
        } catch (Exception ignored) {
            // An unavailable optional preview must not prevent an otherwise valid message from being shown.
            return unavailable;
        }
    }


    /** Produces the same visible-text preview for freshly parsed and previously
     * cached message metadata. */
    static String sanitizePreview(String value, boolean htmlSource) {
        String text = safe(value);
        // Text is treated as HTML when it came from an HTML part or contains a less-than sign,
        // which also covers cached values that still hold markup.
        if (htmlSource || text.indexOf('<') >= 0) text = htmlToText(text);
        text = stripLeadingCss(text).replaceAll("(?is)<!--.*?-->", " ")
                .replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("\\s+", " ").trim();
        // A result that still opens like a stylesheet is dropped to an empty string, which callers
        // treat as no preview.
        return looksLikeCssArtifact(text) ? "" : text;
    }

    /** An empty cached preview or one that looks like CSS counts as a cache miss. */
    private static boolean isUsableCachedPreview(String value) {
        String text = safe(value);
        return !text.isEmpty() && !looksLikeCssArtifact(text);
    }

    /**
     * Prefix checks catch CSS left over from HTML mail templates; the comparison is
     * case-insensitive through the root-locale lowercase.
     */
    private static boolean looksLikeCssArtifact(String value) {
        String folded = safe(value).toLowerCase(Locale.ROOT);
        return folded.startsWith("@media") || folded.startsWith("@supports") || folded.startsWith("[data-")
                || folded.startsWith("body.generic") || folded.startsWith("html body")
                || folded.startsWith("mso-") || folded.startsWith(".readmsgbody")
                || folded.contains("-webkit-min-device-");
    }

    /** Finds the first non-attachment part of the given MIME type in the part tree. */
    private static Part findTextPart(Part part, String mimeType, int depth)
            throws Exception {
        // Depth-first search in part order: attachments are skipped even when their type matches,
        // non-multipart parts end the branch, and more than 5 nested levels stop the search.
        if (depth > 5 || isAttachment(part)) return null;
        if (part.isMimeType(mimeType)) return part;
        if (!part.isMimeType("multipart/*")) return null;
        Object content = part.getContent();
        if (!(content instanceof Multipart multipart)) return null;
        for (int index = 0; index < multipart.getCount(); index++) {
            Part candidate = findTextPart(multipart.getBodyPart(index), mimeType, depth + 1);
            if (candidate != null) return candidate;
        }
        return null;
    }

    /**
     * Only an explicit attachment disposition counts; parts without a disposition are searched for
     * text.
     */
    private static boolean isAttachment(Part part) throws Exception {
        String disposition = part.getDisposition();
        return disposition != null && disposition.equalsIgnoreCase(Part.ATTACHMENT);
    }

    private static String readLimitedText(Part part) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(PREVIEW_BYTE_LIMIT);
        try (InputStream input = part.getInputStream()) {
            byte[] buffer = new byte[1024];
            // Reads in 1 KB chunks and never asks for more than the remaining budget, so the
            // buffer stops exactly at 32768 bytes; a multi-byte character cut at the limit decodes
            // as a replacement character.
            while (bytes.size() < PREVIEW_BYTE_LIMIT) {
                int read = input.read(buffer, 0, Math.min(buffer.length, PREVIEW_BYTE_LIMIT - bytes.size()));
                if (read < 0) break;
                bytes.write(buffer, 0, read);
            }
        }
        // The bytes come from getInputStream, so the transfer encoding is already removed and only
        // the declared charset is applied.
        return new String(bytes.toByteArray(), charset(part));
    }

    private static java.nio.charset.Charset charset(Part part) {
        try {
            // Maps MIME charset names to Java names; a malformed content type or unknown charset
            // throws and falls back to UTF-8.
            String declared = new ContentType(part.getContentType()).getParameter("charset");
            if (declared != null && !declared.isBlank()) {
                return java.nio.charset.Charset.forName(MimeUtility.javaCharset(declared));
            }
        } catch (Exception ignored) {
            // Fall back to UTF-8 when no usable charset is declared.
        }
        return StandardCharsets.UTF_8;
    }

    private static String htmlToText(String value) {
        // Script and style elements are removed with their contents first so their code cannot
        // reach the preview; line and block ending tags become spaces so words do not run
        // together; all other tags are removed last, then entities are decoded.
        return decodeHtmlEntities(value
                .replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ")
                .replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>|</tr>|</h[1-6]>", " ")
                .replaceAll("(?s)<[^>]+>", " "));
    }

    /**
     * Decodes common named and numeric HTML character references.
     */
    private static String decodeHtmlEntities(String value) {
        String decoded = value
                .replace("&nbsp;", " ")
                .replace("&zwnj;", "")
                .replace("&zwj;", "")
                .replace("&shy;", "")
                .replace("&ZeroWidthSpace;", "")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&ndash;", "–")
                .replace("&mdash;", "—")
                .replace("&hellip;", "…")
                .replace("&lsquo;", "‘")
                .replace("&rsquo;", "’")
                .replace("&ldquo;", "“")
                .replace("&rdquo;", "”")
                .replace("&bull;", "•")
                .replace("&euro;", "€");
        // Matches decimal references and hexadecimal ones written with a lowercase x, for example
        // &#x20AC; for the euro sign.
        java.util.regex.Matcher matcher = Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);").matcher(decoded);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            try {
                String reference = matcher.group(1);
                // Example: "&#65;" becomes "A". Values that overflow int or are not valid code
                // points throw and keep the reference unchanged.
                int codePoint = reference.startsWith("x") || reference.startsWith("X")
                        ? Integer.parseInt(reference.substring(1), 16)
                        : Integer.parseInt(reference);
                // quoteReplacement is required because decoded characters such as $ or a backslash
                // would otherwise be read as group references or escapes.
                matcher.appendReplacement(buffer, Matcher.quoteReplacement(
                        new String(Character.toChars(codePoint))));
            } catch (Exception ignored) {
                // Invalid references are copied back unchanged.
                matcher.appendReplacement(buffer, Matcher.quoteReplacement(matcher.group()));
            }
        }
        matcher.appendTail(buffer);
        return buffer.toString().replace("&amp;", "&");
    }

    /**
     * Removes leading CSS comments and rule blocks, up to 40 of them, and returns the text after
     * them. Example: .x{color:red} Hello returns Hello. An unclosed comment or block makes the
     * whole value empty, because the rest is taken to be stylesheet.
     */
    private static String stripLeadingCss(String value) {
        String remaining = value;
        for (int pass = 0; pass < 40; pass++) {
            remaining = remaining.stripLeading();
            if (remaining.startsWith("/*")) {
                int commentEnd = remaining.indexOf("*/", 2);
                if (commentEnd < 0) return "";
                remaining = remaining.substring(commentEnd + 2);
                continue;
            }
            int blockStart = remaining.indexOf('{');
            // A block counts as CSS only when its opening brace is within 4096 characters and the
            // text before it looks like a selector; otherwise the text is returned as it is.
            if (blockStart < 0 || blockStart > 4_096
                    || !looksLikeCssSelector(remaining.substring(0, blockStart))) {
                return remaining;
            }
            // Braces are counted so that nested rules such as an @media block with inner rules are
            // removed as one unit.
            int depth = 0;
            int blockEnd = -1;
            for (int index = blockStart; index < remaining.length(); index++) {
                char character = remaining.charAt(index);
                if (character == '{') depth++;
                if (character == '}' && --depth == 0) {
                    blockEnd = index;
                    break;
                }
            }
            if (blockEnd < 0) return "";
            remaining = remaining.substring(blockEnd + 1);
        }
        return remaining;
    }

    private static boolean looksLikeCssSelector(String selector) {
        String candidate = selector.trim().toLowerCase(Locale.ROOT);
        if (candidate.isEmpty()) return false;
        char first = candidate.charAt(0);
        if (first == '.' || first == '#' || first == '@' || first == '[' || first == '*') {
            return true;
        }
        // A leading tag name must be followed by a word boundary or a selector character, so body,
        // table and td.cell qualify while plain words such as paragraph do not.
        return candidate.matches("(?:html|body|table|tbody|thead|tr|td|th|a|img|p|div|span|h[1-6])(?:\\b|[\\s:>,+~.#\\[]).*?");
    }

    /**
     * Prefers the display name and falls back to the address; null means no parsable From header.
     */
    private static String displayName(InternetAddress sender) {
        if (sender == null) return "Unbekannter Absender";
        String personal = safe(sender.getPersonal());
        return personal.isEmpty() ? safe(sender.getAddress()) : personal;
    }

    private static String emptySubject(String value) {
        String subject = safe(value);
        return subject.isEmpty() ? "(Kein Betreff)" : subject;
    }

    /**
     * Maps null to an empty string and trims, so later isEmpty checks treat whitespace-only values
     * as empty.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private static int safeCount(int value) {
        return Math.max(0, value);
    }

    /**
     * The switch has no default, so a MailboxRole constant added later must get a position here or
     * the code does not compile.
     */
    private static int roleOrder(MailboxRole role) {
        return switch (role) {
            case INBOX -> 0;
            case DRAFTS -> 1;
            case SENT -> 2;
            case ARCHIVE -> 3;
            case TRASH -> 4;
            case CUSTOM -> 5;
        };
    }

    /**
     * Reads LIST attributes through reflection so any folder class with a getAttributes method
     * returning String[] works; anything else gives no attributes, and role classification and
     * selectability then rely on the folder type alone.
     */
    private static String[] attributes(Folder folder) {
        try {
            Object value = folder.getClass().getMethod("getAttributes").invoke(folder);
            return value instanceof String[] attributes ? attributes : new String[0];
        } catch (Exception ignored) {
            return new String[0];
        }
    }

    private static Properties mailProperties() {
        Properties properties = new Properties();
        // These keys use the imaps prefix, so they take effect for stores of the imaps protocol.
        properties.put("mail.imaps.ssl.enable", "true");
        properties.put("mail.imaps.connectiontimeout", String.valueOf(IO_TIMEOUT_MS));
        properties.put("mail.imaps.timeout", String.valueOf(IO_TIMEOUT_MS));
        // Read bodies with BODY.PEEK so loading previews does not mark messages as seen.
        properties.put("mail.imaps.peek", "true");
        // Bodies are fetched in partial chunks of 32768 bytes, matching the preview read limit.
        properties.put("mail.imaps.fetchsize", String.valueOf(PREVIEW_BYTE_LIMIT));
        return properties;
    }

    private static void closeQuietly(Folder folder) {
        // close(false) does not expunge; errors while closing are swallowed so they cannot hide
        // the result or the original exception.
        try { if (folder != null && folder.isOpen()) folder.close(false); } catch (Exception ignored) { }
    }

    private static void closeQuietly(Store store) {
        try { if (store != null && store.isConnected()) store.close(); } catch (Exception ignored) { }
    }

    record AttachmentMetadata(boolean present, Long bytes) {
        /**
         * UNKNOWN (no presence, null size) and NONE (no presence, 0 bytes) differ only in the
         * size: NONE adds 0 to a multipart total while UNKNOWN makes that total unknown.
         */
        private static final AttachmentMetadata UNKNOWN =
                new AttachmentMetadata(false, null);
        private static final AttachmentMetadata NONE =
                new AttachmentMetadata(false, 0L);
    }

    /** One deeper older page plus the mailbox generation from which its cursor is valid. */
    public record OlderPage(
            long uidValidity,
            List<MessageHeader> messages,
            boolean reachedStart) {}

    /** Folder created directly from a LIST response parsed by this reader. */
    private static final class ListedFolder extends IMAPFolder {
        /**
         * Exposes the protected IMAPFolder constructor that takes a ListInfo, which listedFolders
         * needs to build folders from its own LIST parsing.
         */
        ListedFolder(ListInfo info, IMAPStore store) {
            super(info, store);
        }
    }

    /** Previously cached previews by UID for one mailbox and UIDVALIDITY. */
    public record CachedPreviews(
            String mailboxId,
            long uidValidity,
            Map<String, String> previews) {
        /**
         * Returns the cached map only for a known UIDVALIDITY, an equal generation and the same
         * mailbox path as judged by ImapMailboxRoles.samePath; otherwise an empty map, so every
         * preview is reloaded.
         */
        private Map<String, String> forMailbox(Folder inbox, long uidValidity) {
            return uidValidity > 0
                    && this.uidValidity == uidValidity
                    && ImapMailboxRoles.samePath(this.mailboxId, inbox.getFullName())
                    ? previews : Collections.emptyMap();
        }
    }

    /**
     * Supplies the UID at one sequence number to lastSequenceBeforeUid, so the search can run
     * against a live folder or plain numbers.
     */
    @FunctionalInterface
    interface UidAtSequence {
        long uid(int sequence) throws Exception;
    }
}
