/*
 * Fetches messages over IMAP for the account message cache on the IO dispatcher, converts protocol
 * contents to domain types, and logs start, success and failure through a diagnostic service. load
 * runs a prefetch pass from cached and refresh UIDs and returns the live UIDs plus the loaded
 * messages, while loadMessages fetches an explicit UID list. Each call creates its own reader and
 * diagnostics instance, so calls share no state. Errors are logged and then rethrown unchanged.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ImapMessageBatchReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JvmAccountMessageCacheSynchronizer : AccountMessageCacheSynchronizer {
    override suspend fun load(
        account: AccountDraft,
        mailboxId: String,
        cachedMessageUids: Set<String>,
        refreshMessageUids: Set<String>,
        trustedImageSenders: Set<String>,
        uidValidity: Long
    ): MessageCacheSyncResult = withContext(Dispatchers.IO) {
        val diagnostics = defaultDiagnosticService()
        val event = "message.cache.prefetch"
        // Only the cached count goes into the detail, so the start, success and error entries of
        // one pass carry the same text.
        val detail = "cached=${cachedMessageUids.size}"
        diagnostics.info("$event.start", detail, true)
        try {
            val result = ImapMessageBatchReader().loadAll(
                account.toProtocolSettings(),
                mailboxId,
                cachedMessageUids,
                refreshMessageUids,
                trustedImageSenders,
                uidValidity
            )
            MessageCacheSyncResult(
                result.liveUids,
                result.loadedMessages.mapValues { (_, content) -> content.toDomain() }
            ).also { diagnostics.info("$event.success", detail, true) }
        } catch (error: Throwable) {
            // Throwable also covers coroutine cancellation, which is logged and then rethrown so
            // callers see the original error.
            diagnostics.error(event, error, detail)
            throw error
        }
    }

    override suspend fun loadMessages(
        account: AccountDraft,
        mailboxId: String,
        messageUids: List<String>,
        trustedImageSenders: Set<String>,
        uidValidity: Long
    ): Map<String, LoadedMessageContent> = withContext(Dispatchers.IO) {
        // An empty list returns at once, with no connection and no diagnostic entries.
        if (messageUids.isEmpty()) {
            emptyMap()
        } else {
            val diagnostics = defaultDiagnosticService()
            val event = "message.cache.priority"
            val detail = "count=${messageUids.size}"
            diagnostics.info("$event.start", detail, true)
            try {
                ImapMessageBatchReader().load(
                    account.toProtocolSettings(),
                    mailboxId,
                    messageUids,
                    trustedImageSenders,
                    uidValidity
                ).mapValues { (_, content) -> content.toDomain() }
                    .also { diagnostics.info("$event.success", detail, true) }
            } catch (error: Throwable) {
                diagnostics.error(event, error, detail)
                throw error
            }
        }
    }
}
