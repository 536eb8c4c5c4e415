/*
 * Declares the suspend contract for a per-account local store of mailbox snapshots, message
 * bodies, read flags and remote-image approvals, keyed by mailbox id, message uid and a
 * uidValidity that defaults to 0.
 */
package de.teltedex.caldavmail.domain

interface OfflineCache {
    suspend fun loadMailbox(
        account: AccountDraft,
        mailboxId: String? = null,
    ): MailboxSnapshot?
    suspend fun saveMailbox(
        account: AccountDraft,
        snapshot: MailboxSnapshot,
        mailboxId: String? = null,
        countsFromServer: Boolean = false,
    )
    /**
     * Takes the snapshot the caller started from along with the new one, and reports a Boolean
     * outcome.
     */
    suspend fun saveInboxIfUnchanged(
        account: AccountDraft,
        previous: MailboxSnapshot?,
        snapshot: MailboxSnapshot,
    ): Boolean
    suspend fun updateReadStatus(
        account: AccountDraft,
        cacheMailboxId: String,
        mailboxId: String,
        uidValidity: Long,
        ids: Set<String>,
        read: Boolean,
    )
    suspend fun retainMessages(
        account: AccountDraft,
        mailboxId: String,
        liveMessageUids: Set<String>,
        uidValidity: Long = 0L,
    )
    suspend fun saveMessage(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        content: LoadedMessageContent,
        uidValidity: Long = 0L,
    )
    suspend fun loadMessage(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long = 0L,
    ): LoadedMessageContent?
    suspend fun cachedMessageUids(
        account: AccountDraft,
        mailboxId: String,
        uidValidity: Long = 0L,
    ): Set<String>
    suspend fun trustImageSender(account: AccountDraft, senderAddress: String)
    suspend fun trustedImageSenders(account: AccountDraft): Set<String>
    /**
     * By default this throws IllegalStateException via error(), so an implementation that supports
     * provider trust must override it; trustedImageProviders defaults to an empty set.
     */
    suspend fun trustImageProvider(account: AccountDraft, senderAddress: String, domain: String) {
        error("Image provider preferences are unavailable")
    }
    suspend fun trustedImageProviders(account: AccountDraft, senderAddress: String): Set<String> = emptySet()
    /**
     * By default this is true only when messageUid is among approvedRemoteImageUids for the same
     * mailbox and uidValidity. For example, approved {7, 9} gives true for 9.
     */
    suspend fun messageImagesLoaded(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long = 0L,
    ): Boolean =
        messageUid in approvedRemoteImageUids(account, mailboxId, uidValidity)
    suspend fun markMessageImagesLoaded(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long = 0L,
    )
    suspend fun approvedRemoteImageUids(
        account: AccountDraft,
        mailboxId: String,
        uidValidity: Long = 0L,
    ): Set<String>
    /**
     * By default this just runs load and returns its result; overrides may wrap the call with
     * per-message coordination.
     */
    suspend fun <T> withMessageLoad(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
        load: suspend () -> T,
    ): T = load()
}
