/*
 * Writes a read or unread change for a set of messages into the offline cache, may refresh that
 * account's inbox unread count, then asks for a mailbox sync. Cache failures become diagnostic
 * warnings, while cancellation still propagates.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.currentAccountForInboxRefresh
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel

internal suspend fun runMessageReadStatusUpdate(
    offlineCache: OfflineCache,
    account: AccountDraft,
    cacheMailboxId: String?,
    mailboxId: String,
    uidValidity: Long,
    messageIds: Set<String>,
    read: Boolean,
    expectedAccountKey: String,
    diagnosticService: DiagnosticService,
    mailboxMutationSyncRequests: Channel<String>,
    activeAccount: MutableState<AccountDraft?>,
    accounts: MutableState<List<AccountDraft>>,
    inboxUnreadCounts: SnapshotStateMap<String, Int>,
) {
    try {
        offlineCache.updateReadStatus(
            account,
            cacheMailboxId.orEmpty(),
            mailboxId,
            uidValidity,
            messageIds,
            read,
        )
        // The unread count is refreshed only when there is no cache mailbox id and this account is
        // not the active one.
        if (cacheMailboxId == null && activeAccount.value?.accountKey() != expectedAccountKey) {
            val cached = offlineCache.loadMailbox(account)
            // Checked again because the account may have become active while the mailbox was
            // loading.
            if (activeAccount.value?.accountKey() != expectedAccountKey) {
                val latestAccount = currentAccountForInboxRefresh(
                    account,
                    accounts.value,
                )
                // Skips the count if the latest stored account's mailbox overrides differ from
                // those of the account passed in.
                if (latestAccount?.mailboxOverrides == account.mailboxOverrides) {
                    inboxUnreadCounts.updateInboxUnreadCount(account, cached)
                }
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        diagnosticService.warning(
            event = "mail.read_status.cache_failed",
            detail = error.safeUiError(),
        )
    } finally {
        // Runs even after a failure, but a sync is requested only while the expected account is
        // active.
        if (activeAccount.value?.accountKey() == expectedAccountKey) {
            mailboxMutationSyncRequests.trySend(expectedAccountKey)
        }
    }
}
