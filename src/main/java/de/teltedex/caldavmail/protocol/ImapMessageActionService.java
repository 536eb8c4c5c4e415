/*
 * Runs single and batched actions on IMAP messages: toggling or setting the read flag, moving,
 * copying, deleting to trash or permanently, and undoing a transfer. Each public entry point opens
 * its own IMAP store and closes it when done, then hands off to a package-level overload that
 * works on an already connected store. Every action first checks that the folder's UIDVALIDITY
 * still equals the value the caller saw, so a UID always refers to the intended message. Moves use
 * UID MOVE when the server offers it and fall back to copy-and-flag otherwise. When the server has
 * UIDPLUS, the COPYUID answer is parsed into a receipt that a later undo can use.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.FolderClosedException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.StoreClosedException;
import jakarta.mail.UIDFolder;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.angus.mail.iap.Argument;
import org.eclipse.angus.mail.iap.Response;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.imap.protocol.BASE64MailboxEncoder;

/** Führt gezielte Mailaktionen auf dem IMAP-Server aus. */
public final class ImapMessageActionService {
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int IO_TIMEOUT_MS = 20_000;
    /**
     * The largest unsigned 32-bit value, which is the upper bound for IMAP UIDs and UIDVALIDITY.
     */
    private static final long MAX_UID = 0xffff_ffffL;
    /**
     * Matches a response text such as "[COPYUID 7 12 40] Done" at its start: group 1 is the target
     * UIDVALIDITY, group 2 the source UID and group 3 the new target UID. Ten digits at most means
     * the groups always fit in a long.
     */
    private static final Pattern SINGLE_COPY_UID = Pattern.compile(
            "^\\[COPYUID ([0-9]{1,10}) ([0-9]{1,10}) ([0-9]{1,10})\\](?: |$)",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * The generation and the UID are validated before connecting, so bad input never opens a
     * connection. The store is closed even if the action fails.
     */
    public MessageActionResult execute(
            ConnectionSettings settings,
            String mailboxId, String messageUid, MessageAction action,
            long expectedUidValidity
    ) throws Exception {
        requireKnownGeneration(expectedUidValidity);
        long uid = positiveUid(messageUid);
        IMAPStore store = connect(settings);
        try {
            return execute(
                    store, settings, mailboxId, uid, action, expectedUidValidity
            );
        } finally {
            closeQuietly(store);
        }
    }

    /**
     * TOGGLE_READ flips the \Seen flag. Every other action deletes: the message moves to the
     * trash, or it is expunged for good when the source folder already is the trash. The result
     * records the \Seen state from before the action.
     */
    static MessageActionResult execute(
            IMAPStore store, ConnectionSettings settings,
            String mailboxId, long uid, MessageAction action,
            long expectedUidValidity
    ) throws Exception {
        if (action == null) {
            throw new IllegalArgumentException("Mailaktion fehlt.");
        }
        // The caller must pass a store whose folders are IMAPFolder instances; the cast fails
        // otherwise.
        IMAPFolder source = (IMAPFolder) store.getFolder(
                required(mailboxId, "IMAP-Ordner")
        );
        if (!source.exists()) {
            throw new Exception("Der IMAP-Ordner wurde nicht gefunden.");
        }
        source.open(Folder.READ_WRITE);
        try {
            Message message = activeMessage(source, uid, expectedUidValidity);
            // Read before any change, so that a delete can report whether the removed message had
            // been read.
            boolean previouslyRead = message.isSet(Flags.Flag.SEEN);
            if (action == MessageAction.TOGGLE_READ) {
                message.setFlag(Flags.Flag.SEEN, !previouslyRead);
                return new MessageActionResult(false, !previouslyRead);
            }
            Folder trash = trashFolder(store, settings);
            MessageActionResult.TransferTarget transferTarget = null;
            if (ImapMailboxRoles.samePath(source.getFullName(), trash.getFullName())) {
                // Expunging one chosen message depends on UIDPLUS. Without it the method fails
                // rather than risk purging other messages flagged \Deleted.
                if (!store.hasCapability("UIDPLUS")) {
                    throw cannotDeletePermanently();
                }
                deletePermanently(source, message);
            } else {
                transferTarget = moveSingleMessage(
                        store, source, message, trash
                );
            }
            return new MessageActionResult(true, previouslyRead, transferTarget);
        } finally {
            closeQuietly(source);
        }
    }

    /**
     * A strict variant: a missing generation or a changed UIDVALIDITY throws. A message that can
     * no longer be found also becomes an exception here instead of a null result.
     */
    public MessageActionResult setRead(
            ConnectionSettings settings, String mailboxId, String messageUid,
            boolean read, long expectedUidValidity
    ) throws Exception {
        requireKnownGeneration(expectedUidValidity);
        MessageActionResult result = readFlag(
                settings, mailboxId, messageUid, read, expectedUidValidity, true
        );
        if (result == null) {
            throw new Exception(
                    "Die Nachricht wurde auf dem IMAP-Server nicht mehr gefunden."
            );
        }
        return result;
    }

    /**
     * A lenient variant for background use. It returns false, rather than throwing, when the
     * UIDVALIDITY has changed or the UID no longer exists. It still rejects a missing generation.
     */
    public boolean markReadIfCurrent(
            ConnectionSettings settings, String mailboxId, String messageUid,
            long expectedUidValidity
    ) throws Exception {
        if (expectedUidValidity < 1) {
            throw new IllegalArgumentException(
                    "UIDVALIDITY fehlt."
            );
        }
        return readFlag(
                settings, mailboxId, messageUid, true, expectedUidValidity, false
        ) != null;
    }

    /**
     * Returns null when currentMessage finds no matching message. With strictGeneration a
     * UIDVALIDITY mismatch throws before that lookup; without it, the mismatch also yields null.
     */
    private MessageActionResult readFlag(
            ConnectionSettings settings, String mailboxId, String messageUid,
            boolean read, long expectedUidValidity, boolean strictGeneration
    ) throws Exception {
        long uid = positiveUid(messageUid);
        Store store = null;
        Folder source = null;
        try {
            Session session = Session.getInstance(mailProperties());
            store = ImapTransport.create(session, settings);
            ImapTransport.connect(store, settings);
            source = store.getFolder(required(mailboxId, "IMAP-Ordner"));
            if (!source.exists()) {
                throw new Exception("Der IMAP-Ordner wurde nicht gefunden.");
            }
            source.open(Folder.READ_WRITE);
            // Stable UIDs require UIDFolder; the pattern variable gives access to its UID methods.
            if (!(source instanceof UIDFolder uidFolder)) {
                throw new Exception(
                        "Der IMAP-Server unterstützt keine stabilen Nachrichten-UIDs."
                );
            }
            if (strictGeneration) {
                requireCurrentGeneration(uidFolder, expectedUidValidity);
            }
            return setRead(uidFolder, uid, read, expectedUidValidity);
        } finally {
            closeQuietly(source);
            closeQuietly(store);
        }
    }

    /**
     * A null result only comes from a mismatched generation or an unknown UID when
     * expectedUidValidity is positive. With no generation given, a missing message throws instead.
     * Unlike activeMessage, this lookup does not skip messages already flagged \Deleted.
     */
    static MessageActionResult setRead(
            UIDFolder folder, long uid, boolean read, long expectedUidValidity
    ) throws Exception {
        Message message = currentMessage(folder, uid, expectedUidValidity);
        if (message == null) {
            if (expectedUidValidity <= 0) {
                throw new Exception(
                        "Die Nachricht wurde auf dem IMAP-Server nicht mehr gefunden."
                );
            }
            return null;
        }
        setSeenIfNeeded(message, read);
        return new MessageActionResult(false, read);
    }

    private static void setSeenIfNeeded(Message message, boolean read)
            throws MessagingException {
        // Leaves the flag alone when it already has the wanted value, so no redundant STORE is
        // sent.
        if (message.isSet(Flags.Flag.SEEN) != read) {
            message.setFlag(Flags.Flag.SEEN, read);
        }
    }

    /**
     * The store is closed by try-with-resources; every check and the move happen in the overload
     * below.
     */
    public boolean moveToTrashIfCurrent(
            ConnectionSettings settings, String mailboxId, String messageUid,
            long expectedUidValidity
    ) throws Exception {
        long uid = positiveUid(messageUid);
        try (Store store = ImapTransport.create(
                Session.getInstance(mailProperties()), settings
        )) {
            ImapTransport.connect(store, settings);
            return moveToTrashIfCurrent(
                    (IMAPStore) store, settings, mailboxId, uid, expectedUidValidity
            );
        }
    }

    /**
     * Prüft UIDVALIDITY, UID und Papierkorb unter
     * Verwendung des bereits aufgebauten IMAP-Stores.
     */
    static boolean moveToTrashIfCurrent(
            IMAPStore store, ConnectionSettings settings, String mailboxId,
            long uid, long expectedUidValidity
    ) throws Exception {
        // A positive generation is required because currentMessage skips its comparison for values
        // of zero or below.
        if (expectedUidValidity < 1) {
            throw new IllegalArgumentException(
                    "UIDVALIDITY fehlt."
            );
        }
        IMAPFolder source = (IMAPFolder) store.getFolder(
                required(mailboxId, "IMAP-Ordner")
        );
        // A missing source folder, a changed generation, an unknown UID or a message already
        // flagged \Deleted all yield false, meaning there was nothing current to move.
        if (!source.exists()) {
            return false;
        }
        source.open(Folder.READ_WRITE);
        try {
            Message message = currentMessage(source, uid, expectedUidValidity);
            if (message == null || message.isSet(Flags.Flag.DELETED)) {
                return false;
            }
            Folder trash = trashFolder(store, settings);
            // Moving a message from the trash into the trash is refused outright, so this path can
            // never turn into a permanent delete.
            if (ImapMailboxRoles.samePath(
                    source.getFullName(), trash.getFullName()
            )) {
                throw new IllegalArgumentException(
                        "Posteingang und Papierkorb dürfen nicht identisch sein."
                );
            }
            moveSingleMessage(store, source, message, trash);
        } finally {
            closeQuietly(source);
        }
        return true;
    }

    /**
     * Reads the server's MOVE and UIDPLUS capabilities and hands them to the overload that does
     * the work.
     */
    static MessageActionResult.TransferTarget moveSingleMessage(
            IMAPStore store, IMAPFolder source, Message message, Folder target
    ) throws Exception {
        boolean supportsMove = store.hasCapability("MOVE");
        return moveSingleMessage(
                source, message, target, supportsMove,
                store.hasCapability("UIDPLUS")
        );
    }

    /**
     * There are four paths. MOVE with UIDPLUS sends UID MOVE and returns a receipt. MOVE alone
     * uses the library's move and returns null. Without MOVE, the message is copied and then
     * flagged \Deleted. The copy gets a receipt only with UIDPLUS, and only then is this one
     * message expunged; otherwise the \Deleted flag stays, because a plain EXPUNGE would also
     * purge other flagged messages.
     */
    private static MessageActionResult.TransferTarget moveSingleMessage(
            IMAPFolder source, Message message, Folder target,
            boolean supportsMove, boolean uidPlus
    ) throws Exception {
        Message[] messages = {message};
        if (supportsMove) {
            if (uidPlus) {
                return transferUid(
                        source, message, target, "UID MOVE"
                );
            }
            source.moveMessages(messages, target);
            return null;
        }
        MessageActionResult.TransferTarget receipt = copySingleMessage(
                source, message, target, uidPlus
        );
        // At this point the copy already exists in the target, so any failure while removing the
        // original is wrapped as IncompleteMoveException and batch treats it as uncertain.
        try {
            message.setFlag(Flags.Flag.DELETED, true);
            if (uidPlus) {
                source.expunge(messages);
            }
            return receipt;
        } catch (Exception exception) {
            throw new IncompleteMoveException(exception);
        }
    }

    /**
     * With UIDPLUS a UID COPY is sent directly to capture the COPYUID receipt; otherwise the
     * library copy is used and no receipt exists.
     */
    private static MessageActionResult.TransferTarget copySingleMessage(
            IMAPFolder source, Message message, Folder target, boolean uidPlus
    ) throws Exception {
        Message[] messages = {message};
        if (uidPlus) {
            return transferUid(
                    source, message, target, "UID COPY"
            );
        }
        source.copyMessages(messages, target);
        return null;
    }

    /**
     * COPYUID-Rückmeldung (UIDPLUS) eines einzelnen UID-COPY/MOVE am Ziel.
     * Mehrdeutige Antworten verwerfen den Rückgängigmachen-Ausweis.
     */
    private static MessageActionResult.TransferTarget transferUid(
            IMAPFolder source, Message message, Folder target, String command
    ) throws Exception {
        // The UID must be a valid 32-bit UID, because it is written into the command and compared
        // with group 2 of the response.
        long sourceUid = source.getUID(message);
        if (sourceUid <= 0 || sourceUid > MAX_UID) {
            throw new IllegalStateException("Die Quell-UID fehlt.");
        }
        String name = target.getFullName();
        return (MessageActionResult.TransferTarget) source.doCommand(protocol -> {
            Argument args = new Argument().writeNumber(sourceUid);
            // The mailbox name is sent as UTF-8 when the protocol reports UTF-8 support, and
            // otherwise in the modified UTF-7 form that BASE64MailboxEncoder produces.
            if (protocol.supportsUtf8()) {
                args.writeString(name, StandardCharsets.UTF_8);
            } else {
                args.writeString(BASE64MailboxEncoder.encode(name));
            }
            Response[] responses = protocol.command(command, args);
            MessageActionResult.TransferTarget receipt = null;
            boolean conflictingReceipt = false;
            // Scans every OK response for a COPYUID code whose source UID matches. For example,
            // with sourceUid 12, "[COPYUID 7 12 40]" yields a receipt for generation 7 and UID 40.
            // Responses naming another source UID, or carrying values outside 1..MAX_UID, are
            // skipped.
            for (Response response : responses) {
                if (!response.isOK()) {
                    continue;
                }
                Matcher match = SINGLE_COPY_UID.matcher(response.getRest());
                if (!match.find() || Long.parseLong(match.group(2)) != sourceUid) {
                    continue;
                }
                long generation = Long.parseLong(match.group(1));
                long uid = Long.parseLong(match.group(3));
                if (generation < 1 || generation > MAX_UID
                        || uid < 1 || uid > MAX_UID) {
                    continue;
                }
                MessageActionResult.TransferTarget current =
                        new MessageActionResult.TransferTarget(
                                name, generation, uid
                        );
                // If two matching responses disagree, the flag stays set and no receipt is
                // returned, since an undo could otherwise target the wrong message.
                conflictingReceipt |= receipt != null && !receipt.equals(current);
                receipt = current;
            }
            // Responses are passed on to the registered handlers first. Then the final tagged
            // response is checked, so a failed command raises an error instead of returning a
            // receipt.
            protocol.notifyResponseHandlers(responses);
            protocol.handleResult(responses[responses.length - 1]);
            return conflictingReceipt ? null : receipt;
        });
    }

    /**
     * The trash is looked up by its mailbox role; without one, delete actions cannot run.
     */
    private static Folder trashFolder(
            IMAPStore store, ConnectionSettings settings
    ) throws Exception {
        Folder trash = ImapMailboxRoles.find(store, settings, MailboxRole.TRASH);
        if (trash == null) {
            throw new Exception(
                    "Es wurde kein Papierkorb gefunden."
            );
        }
        return trash;
    }

    /**
     * Expunges only the given message. Callers make sure UIDPLUS is present before calling it.
     */
    private static void deletePermanently(IMAPFolder source, Message message)
            throws Exception {
        message.setFlag(Flags.Flag.DELETED, true);
        source.expunge(new Message[]{message});
    }

    private static Exception cannotDeletePermanently() {
        return new Exception(
                "Der IMAP-Server kann einzelne Nachrichten im Papierkorb nicht sicher endgültig löschen."
        );
    }

    /**
     * A non-positive expectedUidValidity skips the generation check entirely. A mismatch, or a UID
     * the folder does not know, yields null.
     */
    private static Message currentMessage(
            UIDFolder folder, long uid, long expectedUidValidity
    ) throws Exception {
        if (expectedUidValidity > 0
                && folder.getUIDValidity() != expectedUidValidity) {
            return null;
        }
        return folder.getMessageByUID(uid);
    }

    public enum BatchAction {MOVE, COPY, DELETE, MARK_READ, MARK_UNREAD}

    /**
     * succeeded, failed and uncertain split the input UIDs. lastFailure holds the most recent
     * exception, and transferTargets maps input UID strings to their COPYUID receipts.
     */
    public record BatchResult(
            Set<String> succeeded, Set<String> failed, Set<String> uncertain,
            Exception lastFailure,
            Map<String, MessageActionResult.TransferTarget> transferTargets
    ) {
    }

    /**
     * Signals that the copy reached the target but flagging or expunging the source copy failed,
     * so the message may now exist in both folders.
     */
    private static final class IncompleteMoveException extends Exception {
        IncompleteMoveException(Exception cause) {
            super(
                    "Die Nachricht wurde kopiert, das Entfernen aus dem Quellordner ist unbestätigt.",
                    cause
            );
        }
    }

    /**
     * Copies or moves one message into a chosen folder on a fresh connection; the generation and
     * UID are validated before connecting.
     */
    public MessageActionResult transfer(
            ConnectionSettings settings, String mailboxId, String messageUid,
            String targetMailboxId, boolean move, long expectedUidValidity
    ) throws Exception {
        requireKnownGeneration(expectedUidValidity);
        long uid = positiveUid(messageUid);
        IMAPStore store = connect(settings);
        try {
            return transfer(
                    store, mailboxId, uid, targetMailboxId, move, expectedUidValidity
            );
        } finally {
            closeQuietly(store);
        }
    }

    static MessageActionResult transfer(
            IMAPStore store, String mailboxId, long uid, String targetMailboxId,
            boolean move, long expectedUidValidity
    ) throws Exception {
        IMAPFolder source = (IMAPFolder) store.getFolder(
                required(mailboxId, "IMAP-Quellordner")
        );
        if (!source.exists()) {
            throw new Exception("Der IMAP-Ordner wurde nicht gefunden.");
        }
        // The target is resolved before the source is opened, so an invalid or identical target
        // fails without opening any folder.
        Folder target = transferTarget(store, source, targetMailboxId);
        // A copy only reads the source, so READ_ONLY is enough; a move needs write access to flag
        // or remove the original.
        source.open(move ? Folder.READ_WRITE : Folder.READ_ONLY);
        try {
            Message message = activeMessage(source, uid, expectedUidValidity);
            boolean read = message.isSet(Flags.Flag.SEEN);
            MessageActionResult.TransferTarget receipt;
            if (move) {
                receipt = moveSingleMessage(
                        store, source, message, target
                );
            } else {
                receipt = copySingleMessage(
                        source, message, target, store.hasCapability("UIDPLUS")
                );
            }
            return new MessageActionResult(move, read, receipt);
        } finally {
            closeQuietly(source);
        }
    }

    /**
     * Undoes an earlier transfer on a fresh connection. removeCopy deletes the copy the receipt
     * points to; otherwise the message goes back to the original folder.
     */
    public void undoTransfer(
            ConnectionSettings settings, MessageActionResult.TransferTarget receipt,
            String originalMailboxId, long originalUidValidity, boolean removeCopy
    ) throws Exception {
        IMAPStore store = connect(settings);
        try {
            undoTransfer(
                    store, receipt, originalMailboxId, originalUidValidity, removeCopy
            );
        } finally {
            closeQuietly(store);
        }
    }

    static void undoTransfer(
            IMAPStore store, MessageActionResult.TransferTarget receipt,
            String originalMailboxId, long originalUidValidity, boolean removeCopy
    ) throws Exception {
        // The receipt must carry a positive generation and UID. activeMessage then makes sure the
        // target folder still has that generation, so the receipt cannot hit a different message
        // after a UIDVALIDITY reset.
        requireKnownGeneration(receipt.uidValidity());
        if (receipt.uid() <= 0) {
            throw new IllegalArgumentException("Die Ziel-UID fehlt.");
        }
        IMAPFolder destination = (IMAPFolder) store.getFolder(
                required(receipt.mailboxId(), "IMAP-Zielordner")
        );
        if (!destination.exists()) {
            throw new Exception("Der IMAP-Zielordner wurde nicht gefunden.");
        }
        destination.open(Folder.READ_WRITE);
        try {
            Message message = activeMessage(
                    destination, receipt.uid(), receipt.uidValidity()
            );
            boolean uidPlus = store.hasCapability("UIDPLUS");
            if (removeCopy) {
                if (!uidPlus) {
                    throw cannotDeletePermanently();
                }
                deletePermanently(destination, message);
                return;
            }
            // The original generation is only required when moving back. The original folder is
            // opened read-only just so its current UIDVALIDITY can be compared before the move
            // starts.
            requireKnownGeneration(originalUidValidity);
            IMAPFolder original = (IMAPFolder) transferTarget(
                    store, destination, originalMailboxId
            );
            original.open(Folder.READ_ONLY);
            try {
                requireCurrentGeneration(original, originalUidValidity);
                // The receipt from the move back is discarded; an undo produces no new receipt.
                moveSingleMessage(
                        destination, message, original, store.hasCapability("MOVE"),
                        uidPlus
                );
            } finally {
                closeQuietly(original);
            }
        } finally {
            closeQuietly(destination);
        }
    }

    private static Folder transferTarget(
            IMAPStore store, IMAPFolder source, String targetMailboxId
    ) throws Exception {
        Folder target = store.getFolder(
                required(targetMailboxId, "IMAP-Zielordner")
        );
        // The target has to exist and be able to hold messages; a folder that only holds
        // subfolders is reported as not found.
        if (!target.exists() || (target.getType() & Folder.HOLDS_MESSAGES) == 0) {
            throw new Exception("Der IMAP-Zielordner wurde nicht gefunden.");
        }
        if (ImapMailboxRoles.samePath(source.getFullName(), target.getFullName())) {
            throw new IllegalArgumentException(
                    "Quell- und Zielordner dürfen nicht identisch sein."
            );
        }
        return target;
    }

    public BatchResult batch(
            ConnectionSettings settings, String mailboxId,
            Set<String> messageUids, String targetMailboxId,
            BatchAction action, long expectedUidValidity,
            BooleanSupplier cancelled
    ) throws Exception {
        requireKnownGeneration(expectedUidValidity);
        IMAPStore store = connect(settings);
        try {
            return batch(
                    store, settings, mailboxId, messageUids, targetMailboxId, action,
                    expectedUidValidity, cancelled
            );
        } finally {
            closeQuietly(store);
        }
    }

    /**
     * Verarbeitet mehrere UIDs im gleichen Ordner mit einer IMAP-Verbindung.
     */
    static BatchResult batch(
            IMAPStore store, ConnectionSettings settings, String mailboxId,
            Set<String> messageUids, String targetMailboxId,
            BatchAction action, long expectedUidValidity,
            BooleanSupplier cancelled
    ) throws Exception {
        IMAPFolder source = (IMAPFolder) store.getFolder(
                required(mailboxId, "IMAP-Quellordner")
        );
        if (!source.exists()) {
            throw new Exception("Der IMAP-Ordner wurde nicht gefunden.");
        }
        // Only MOVE, COPY and DELETE need a target folder. For MARK_READ and MARK_UNREAD the
        // target stays null, and the short-circuit below keeps the null target from being read.
        Folder target = switch (action) {
            case MOVE, COPY -> transferTarget(store, source, targetMailboxId);
            case DELETE -> trashFolder(store, settings);
            default -> null;
        };
        boolean permanentlyDelete = action == BatchAction.DELETE
                && ImapMailboxRoles.samePath(
                source.getFullName(), target.getFullName()
        );
        // Permanent deletes and copies never move anything, so supportsMove is false for them,
        // whatever the server offers.
        boolean movesMessages = action == BatchAction.MOVE
                || action == BatchAction.DELETE && !permanentlyDelete;
        boolean supportsMove = movesMessages && store.hasCapability("MOVE");
        boolean uidPlus = store.hasCapability("UIDPLUS");
        // Checked before the folder is opened, so a trash purge without UIDPLUS fails as a whole
        // and not once per UID.
        if (permanentlyDelete && !uidPlus) {
            throw cannotDeletePermanently();
        }
        Set<String> succeeded = new LinkedHashSet<>();
        Set<String> uncertain = new LinkedHashSet<>();
        Map<String, MessageActionResult.TransferTarget> transferTargets =
                new LinkedHashMap<>();
        Exception lastFailure = null;
        source.open(
                action == BatchAction.COPY ? Folder.READ_ONLY : Folder.READ_WRITE
        );
        try {
            requireCurrentGeneration(source, expectedUidValidity);
            for (String rawUid : messageUids) {
                if (cancelled.getAsBoolean()) {
                    throw new CancellationException();
                }
                // Set right after the message lookup succeeds, so failures that happen before
                // anything was sent, such as an invalid UID or a missing message, count as plain
                // failures.
                boolean targetMutated = false;
                try {
                    Message message = activeMessage(
                            source, positiveUid(rawUid), expectedUidValidity
                    );
                    targetMutated = true;
                    MessageActionResult.TransferTarget receipt = null;
                    switch (action) {
                        case MOVE ->
                                receipt = moveSingleMessage(
                                        source, message, target, supportsMove,
                                        uidPlus
                                );
                        case COPY ->
                                receipt = copySingleMessage(
                                        source, message, target, uidPlus
                                );
                        case DELETE -> {
                            if (permanentlyDelete) {
                                deletePermanently(source, message);
                            } else {
                                receipt = moveSingleMessage(
                                        source, message, target, supportsMove,
                                        uidPlus
                                );
                            }
                        }
                        case MARK_READ ->
                                setSeenIfNeeded(message, true);
                        case MARK_UNREAD ->
                                setSeenIfNeeded(message, false);
                    }
                    succeeded.add(rawUid);
                    if (receipt != null) {
                        transferTargets.put(rawUid, receipt);
                    }
                } catch (Exception exception) {
                    lastFailure = exception;
                    // For an IncompleteMoveException the connection check looks at the wrapped
                    // cause, because the wrapper itself is never a closed-folder or closed-store
                    // exception.
                    Throwable cause = exception instanceof IncompleteMoveException
                            ? exception.getCause()
                            : exception;
                    boolean connectionLost = cause instanceof FolderClosedException
                            || cause instanceof StoreClosedException;
                    // A UID counts as uncertain when it may already have changed the target: the
                    // connection dropped mid-action, a single MOVE command failed with an unknown
                    // outcome, or the copy succeeded but removing the original did not. Mark
                    // actions never count as uncertain, since their target is null.
                    if (targetMutated && target != null
                            && (connectionLost
                            || supportsMove
                            || exception instanceof IncompleteMoveException)) {
                        uncertain.add(rawUid);
                    }
                    // Once the folder or store is closed, every later UID would fail as well, so
                    // the loop stops and the rest end up in failed.
                    if (connectionLost) {
                        break;
                    }
                }
            }
        } finally {
            closeQuietly(source);
        }
        // failed is derived rather than collected: every input UID that is neither succeeded nor
        // uncertain, including UIDs skipped by the break. For example, inputs {1,2,3} with 1
        // succeeded and 2 uncertain give failed {3}.
        LinkedHashSet<String> failed = new LinkedHashSet<>(messageUids);
        failed.removeAll(succeeded);
        failed.removeAll(uncertain);
        return new BatchResult(
                Set.copyOf(succeeded), Set.copyOf(failed),
                Set.copyOf(uncertain), lastFailure, Map.copyOf(transferTargets)
        );
    }

    /** Verlangt eine bekannte UIDVALIDITY des Mailordners. */
    static void requireKnownGeneration(long expectedUidValidity) {
        // Zero and negative values mean the caller never saw a generation for the folder.
        if (expectedUidValidity <= 0) {
            throw new IllegalArgumentException(
                    "Bitte den Mailordner aktualisieren und die Nachricht erneut auswählen."
            );
        }
    }

    /** Verhindert eine Verwechslung, nachdem der Server UIDVALIDITY geändert hat. */
    static void requireCurrentGeneration(
            UIDFolder folder, long expectedUidValidity
    ) throws Exception {
        // The check only works on a folder that is open, because getUIDValidity reads the value
        // for the selected folder.
        if (folder.getUIDValidity() != expectedUidValidity) {
            throw new IllegalStateException(
                    "Der IMAP-Ordner hat sich geändert. Bitte die Nachricht erneut auswählen."
            );
        }
    }

    /**
     * Strict lookup: a changed generation throws IllegalStateException, and a UID that is unknown
     * or already flagged \Deleted throws as if the message were gone.
     */
    private static Message activeMessage(
            UIDFolder folder, long uid, long expectedUidValidity
    ) throws Exception {
        requireCurrentGeneration(folder, expectedUidValidity);
        Message message = folder.getMessageByUID(uid);
        if (message == null || message.isSet(Flags.Flag.DELETED)) {
            throw new Exception(
                    "Die Nachricht wurde auf dem IMAP-Server nicht mehr gefunden."
            );
        }
        return message;
    }

    /**
     * If connecting fails, the half-built store is closed before the error is rethrown, so the
     * caller only gets back a connected store.
     */
    private static IMAPStore connect(ConnectionSettings settings) throws Exception {
        Session session = Session.getInstance(mailProperties());
        IMAPStore store = ImapTransport.create(session, settings);
        try {
            ImapTransport.connect(store, settings);
            return store;
        } catch (Exception exception) {
            closeQuietly(store);
            throw exception;
        }
    }

    /**
     * A new Properties object is built per call, and Session.getInstance creates a separate
     * session each time. SSL is forced on for the imaps protocol, along with both timeouts.
     */
    private static Properties mailProperties() {
        Properties properties = new Properties();
        properties.put("mail.imaps.ssl.enable", "true");
        properties.put(
                "mail.imaps.connectiontimeout", String.valueOf(IO_TIMEOUT_MS)
        );
        properties.put(
                "mail.imaps.timeout", String.valueOf(IO_TIMEOUT_MS)
        );
        return properties;
    }

    /**
     * Accepts trimmed decimal text of 1 or more. "0", "-3" and "abc" become "Die IMAP-UID ist
     * ungültig.", while blank or null input keeps the message from required, because that
     * IllegalArgumentException is not a NumberFormatException and so is not caught here.
     */
    private static long positiveUid(String value) {
        try {
            long uid = Long.parseLong(required(value, "IMAP-UID"));
            if (uid < 1) {
                throw new NumberFormatException();
            }
            return uid;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(
                    "Die IMAP-UID ist ungültig."
            );
        }
    }

    private static String required(String value, String label) {
        // Null is treated like blank, and surrounding whitespace is removed from the value that is
        // returned.
        String result = value == null ? "" : value.trim();
        if (result.isBlank()) {
            throw new IllegalArgumentException(label + " fehlt.");
        }
        return result;
    }

    private static void closeQuietly(Folder folder) {
        try {
            // close(false) leaves messages flagged \Deleted in place; only the explicit
            // per-message expunges above remove anything.
            if (folder != null && folder.isOpen()) folder.close(false);
        } catch (Exception ignored) {
        }
    }

    private static void closeQuietly(Store store) {
        try {
            // Errors during close are swallowed, so cleanup in finally blocks never hides the
            // exception that is already propagating.
            if (store != null && store.isConnected()) store.close();
        } catch (Exception ignored) {
        }
    }
}
