/*
 * Syncs a mailbox's message cache. load takes the cached and to-refresh UID sets, and loadMessages
 * fetches content for a UID list. Both take the trusted image senders and the expected UID
 * validity.
 */
package de.teltedex.caldavmail.domain

interface AccountMessageCacheSynchronizer {
    suspend fun load(
        account: AccountDraft,
        mailboxId: String,
        cachedMessageUids: Set<String>,
        refreshMessageUids: Set<String>,
        trustedImageSenders: Set<String>,
        uidValidity: Long,
    ): MessageCacheSyncResult

    suspend fun loadMessages(
        account: AccountDraft,
        mailboxId: String,
        messageUids: List<String>,
        trustedImageSenders: Set<String>,
        uidValidity: Long,
    ): Map<String, LoadedMessageContent>
}
