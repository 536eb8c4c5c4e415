/*
 * Maps each cache operation onto one named entry in the secure text storage, where the name is
 * built from a readable kind plus a hash of the identifying parts. Mailbox snapshots are kept per
 * account and mailbox, with a null mailbox standing for the inbox. Message bodies are kept per
 * account, mailbox, uidValidity and uid. String sets hold the uids of cached bodies, trusted image
 * senders, trusted providers per sender, and messages whose images were approved.
 * Read-modify-write steps run under one Mutex, while plain reads take no lock. An entry that fails
 * to decode counts as absent.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The offline mail cache on top of the encrypted text storage: one entry per account and folder
 * snapshot, one per message body, plus string sets for image approvals. Entry names carry only
 * hashes, so account addresses and folder names never show in the storage's file names.
 */
class EncryptedOfflineCache(
    private val secureTextStorage: SecureTextStorage,
) : OfflineCache {
    private val mutex = Mutex()

    private fun name(kind: String, vararg parts: Any): String =
        "mail-cache-$kind-" + secureStorageKeyHash(parts.joinToString("\u0000"))

    /**
     * The account key is lowercased, so case variants share entries. A null mailboxId is keyed as
     * an empty string.
     */
    private fun mailboxName(account: AccountDraft, mailboxId: String?): String =
        name("mailbox", accountKey(account).lowercase(), mailboxId ?: "")

    /**
     * Because uidValidity is part of the name, bodies saved under an earlier uidValidity are not
     * found under a new one.
     */
    private fun messageName(account: AccountDraft, mailboxId: String, uid: String, uidValidity: Long): String =
        name("message", accountKey(account).lowercase(), mailboxId, uidValidity, uid)

    /**
     * A missing or undecodable set reads as empty, so adding to it starts a fresh set.
     */
    private suspend fun readSet(name: String): Set<String> =
        secureTextStorage.read(name)?.let { runCatching { StorageCodec.decodeStringSet(it) }.getOrNull() }.orEmpty()

    /**
     * The Mutex is not reentrant, so callers must not already hold it. saveMessage releases it
     * before calling here.
     */
    private suspend fun addToSet(name: String, values: Set<String>) = mutex.withLock {
        secureTextStorage.write(name, StorageCodec.encodeStringSet(readSet(name) + values))
    }

    override suspend fun loadMailbox(account: AccountDraft, mailboxId: String?): MailboxSnapshot? =
        secureTextStorage.read(mailboxName(account, mailboxId))
            ?.let { runCatching { StorageCodec.decodeMailbox(it) }.getOrNull() }

    override suspend fun saveMailbox(
        account: AccountDraft,
        snapshot: MailboxSnapshot,
        mailboxId: String?,
        countsFromServer: Boolean,
    ) {
        // The widget refresh below runs outside the lock.
        mutex.withLock {
            secureTextStorage.write(mailboxName(account, mailboxId), StorageCodec.encodeMailbox(snapshot))
        }
        // The inbox entry holds the count the unread-mail widget shows.
        if (mailboxId == null) refreshUnreadMailWidget()
    }

    /** Compare-and-set on the inbox entry, so a concurrent writer makes the caller reload. */
    override suspend fun saveInboxIfUnchanged(
        account: AccountDraft,
        previous: MailboxSnapshot?,
        snapshot: MailboxSnapshot,
    ): Boolean = mutex.withLock {
        // If nothing decodable is stored, the write goes ahead whatever previous was. Otherwise
        // the stored snapshot must equal previous.
        val stored = secureTextStorage.read(mailboxName(account, null))
            ?.let { runCatching { StorageCodec.decodeMailbox(it) }.getOrNull() }
        if (stored != null && stored != previous) return@withLock false
        secureTextStorage.write(mailboxName(account, null), StorageCodec.encodeMailbox(snapshot))
        true
    }.also { saved -> if (saved) refreshUnreadMailWidget() }

    override suspend fun updateReadStatus(
        account: AccountDraft,
        cacheMailboxId: String,
        mailboxId: String,
        uidValidity: Long,
        ids: Set<String>,
        read: Boolean,
    ) {
        val saved = mutex.withLock {
            // A blank cacheMailboxId addresses the inbox entry. loadMailbox takes no lock, so
            // calling it here does not deadlock.
            val snapshot = loadMailbox(account, cacheMailboxId.ifBlank { null }) ?: return@withLock false
            // The check is skipped when either value is 0. For example, stored 5 with given 7
            // changes nothing, but given 0 proceeds.
            if (uidValidity > 0L && snapshot.uidValidity > 0L && snapshot.uidValidity != uidValidity) return@withLock false
            val updated = snapshot.copy(
                messages = snapshot.messages.map {
                    // A message changes only if its id is listed and its folder matches mailboxId
                    // by sameImapFolderPath.
                    if (it.id in ids && sameImapFolderPath(it.mailboxId, mailboxId)) it.copy(isRead = read) else it
                },
            )
            secureTextStorage.write(mailboxName(account, cacheMailboxId.ifBlank { null }), StorageCodec.encodeMailbox(updated))
            true
        }
        // The widget is refreshed only when the inbox entry was rewritten.
        if (saved && cacheMailboxId.isBlank()) refreshUnreadMailWidget()
    }

    override suspend fun retainMessages(
        account: AccountDraft,
        mailboxId: String,
        liveMessageUids: Set<String>,
        uidValidity: Long,
    ) = mutex.withLock {
        // This index lists the uids whose bodies were saved under this uidValidity.
        val index = name("uids", accountKey(account).lowercase(), mailboxId, uidValidity)
        val cached = readSet(index)
        (cached - liveMessageUids).forEach { secureTextStorage.delete(messageName(account, mailboxId, it, uidValidity)) }
        // For example, cached {1,2,3} and live {2,3,4} delete body 1 and store {2,3}. Live uids
        // that are not cached are not added.
        secureTextStorage.write(index, StorageCodec.encodeStringSet(cached intersect liveMessageUids))
    }

    override suspend fun saveMessage(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        content: LoadedMessageContent,
        uidValidity: Long,
    ) {
        mutex.withLock {
            // The body is written first and its uid is indexed afterwards, under a separate lock.
            secureTextStorage.write(messageName(account, mailboxId, messageUid, uidValidity), StorageCodec.encodeMessage(content))
        }
        addToSet(name("uids", accountKey(account).lowercase(), mailboxId, uidValidity), setOf(messageUid))
    }

    override suspend fun loadMessage(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
    ): LoadedMessageContent? = secureTextStorage.read(messageName(account, mailboxId, messageUid, uidValidity))
        ?.let { runCatching { StorageCodec.decodeMessage(it) }.getOrNull() }

    override suspend fun cachedMessageUids(account: AccountDraft, mailboxId: String, uidValidity: Long): Set<String> =
        readSet(name("uids", accountKey(account).lowercase(), mailboxId, uidValidity))

    /**
     * Addresses are stored trimmed and lowercased, and trustedImageSenders returns them in that
     * form.
     */
    override suspend fun trustImageSender(account: AccountDraft, senderAddress: String) =
        addToSet(name("image-senders", accountKey(account).lowercase()), setOf(senderAddress.trim().lowercase()))

    override suspend fun trustedImageSenders(account: AccountDraft): Set<String> =
        readSet(name("image-senders", accountKey(account).lowercase()))

    /**
     * Domains are stored per sender, and both the sender and the domain are trimmed and
     * lowercased.
     */
    override suspend fun trustImageProvider(account: AccountDraft, senderAddress: String, domain: String) =
        addToSet(name("image-providers", accountKey(account).lowercase(), senderAddress.trim().lowercase()), setOf(domain.trim().lowercase()))

    override suspend fun trustedImageProviders(account: AccountDraft, senderAddress: String): Set<String> =
        readSet(name("image-providers", accountKey(account).lowercase(), senderAddress.trim().lowercase()))

    /**
     * Approvals are scoped like bodies, so a new uidValidity starts with no approved messages.
     */
    override suspend fun markMessageImagesLoaded(account: AccountDraft, mailboxId: String, messageUid: String, uidValidity: Long) =
        addToSet(name("images", accountKey(account).lowercase(), mailboxId, uidValidity), setOf(messageUid))

    override suspend fun approvedRemoteImageUids(account: AccountDraft, mailboxId: String, uidValidity: Long): Set<String> =
        readSet(name("images", accountKey(account).lowercase(), mailboxId, uidValidity))
}
