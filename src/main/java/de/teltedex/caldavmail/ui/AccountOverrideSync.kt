/*
 * Saves the mailbox overrides from a folder request, refreshes the shared account list, and then,
 * only when the request targets the active account, either nudges an immediate sync or fully
 * reloads the inbox through loadAccountInbox. All state is read and written through the Compose
 * MutableState holders the caller passes in, so nothing is returned. Any failure other than
 * coroutine cancellation becomes a localized storage status message.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.AccountStore
import de.teltedex.caldavmail.domain.MailFolderRequest
import de.teltedex.caldavmail.domain.MailMessageSummary
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.remapFolderPath

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Persists mailbox override changes for a folder request. Reloads the account inbox when the current
 * folder is remapped by the request; otherwise requests an immediate sync.
 */
private suspend fun updateAccountOverrides(
    accountStore: AccountStore,
    request: MailFolderRequest,
    rootI18n: MorgaI18n,
    accounts: MutableState<List<AccountDraft>>,
    activeAccount: MutableState<AccountDraft?>,
    selectedMailboxId: MutableState<String?>,
    mailboxSnapshot: MutableState<MailboxSnapshot?>,
    mailboxMutationRevisions: MutableMap<String, Int>,
    appScope: CoroutineScope,
    olderPageJob: MutableState<Job?>,
    olderLoading: MutableState<Boolean>,
    olderError: MutableState<String?>,
    historyLoaded: MutableState<Boolean>,
    olderReachedStart: MutableState<Boolean>,
    folderLoadJob: MutableState<Job?>,
    mailboxRefreshJob: MutableState<Job?>,
    messageCacheSyncJob: MutableState<Job?>,
    folderLoadGeneration: MutableState<Int>,
    unreadFilterEnabled: MutableState<Boolean>,
    selectedMailboxName: MutableState<String?>,
    mailboxFromCache: MutableState<Boolean>,
    mailboxRefreshing: MutableState<Boolean>,
    storageStatus: MutableState<String?>,
    offlineCache: OfflineCache,
    prefetchMailbox: (AccountDraft, MailboxSnapshot, String) -> Unit,
    mailboxReader: AccountMailboxReader,
    notifyNewMessages: (AccountDraft, MailboxSnapshot, List<MailMessageSummary>) -> Unit,
    recordMailboxConnectionSuccess: () -> Unit,
    recordMailboxConnectionFailure: (Exception) -> Unit,
    immediateSyncRequest: MutableState<Int>,
) {
    try {
        // A null result means the store returned no updated account: the account list is not
        // re-read and activeAccount is left as it was.
        val updated = accountStore.updateMailboxOverrides(request)
        if (updated != null) {
            accounts.value = accountStore.list()
        }
        // The active account is captured before any reload so it can still be used when the store
        // returned nothing.
        val current = activeAccount.value
        val actkey = current?.let { accountKey(it) }
        // Overrides for other accounts are persisted, but the open mailbox view is left untouched.
        if (actkey != request.accountKey) return
        // With no explicit selection, the inbox-role mailbox of the current snapshot stands in as
        // the folder being shown.
        val selected = selectedMailboxId.value
            ?: mailboxSnapshot.value?.mailboxes?.firstOrNull { it.role == MailboxRole.INBOX }?.id
        // The folder counts as hidden when the request remaps its path, for example a selected
        // "Archive" that the request maps to a different path.
        val folderHidden = selected != null && request.remapFolderPath(selected) != selected
        // A sync is enough when the folder is unaffected and either nothing was updated or the
        // user chose the folder explicitly; an updated account whose folder came only from the
        // inbox fallback gets a full reload instead.
        if (!folderHidden && (updated == null || selectedMailboxId.value != null)) {
            if (updated != null) activeAccount.value = updated
            // Incrementing rather than setting a flag gives observers a new value on every
            // request.
            immediateSyncRequest.value = immediateSyncRequest.value + 1
            return
        }
        // Prefers the freshly stored account and falls back to the one captured before persisting.
        loadAccountInbox(
            account = updated ?: current!!,
            rootI18n = rootI18n,
            mailboxMutationRevisions = mailboxMutationRevisions,
            appScope = appScope,
            olderPageJob = olderPageJob,
            olderLoading = olderLoading,
            olderError = olderError,
            historyLoaded = historyLoaded,
            olderReachedStart = olderReachedStart,
            folderLoadJob = folderLoadJob,
            mailboxRefreshJob = mailboxRefreshJob,
            messageCacheSyncJob = messageCacheSyncJob,
            folderLoadGeneration = folderLoadGeneration,
            activeAccount = activeAccount,
            unreadFilterEnabled = unreadFilterEnabled,
            selectedMailboxId = selectedMailboxId,
            selectedMailboxName = selectedMailboxName,
            mailboxSnapshot = mailboxSnapshot,
            mailboxFromCache = mailboxFromCache,
            mailboxRefreshing = mailboxRefreshing,
            storageStatus = storageStatus,
            accountStore = accountStore,
            offlineCache = offlineCache,
            prefetchMailbox = prefetchMailbox,
            mailboxReader = mailboxReader,
            notifyNewMessages = notifyNewMessages,
            recordMailboxConnectionSuccess = recordMailboxConnectionSuccess,
            recordMailboxConnectionFailure = recordMailboxConnectionFailure,
        )
    } catch (exception: CancellationException) {
        // Rethrown so cancellation keeps propagating instead of being reported as a storage
        // failure.
        throw exception
    } catch (exception: Exception) {
        // The exception is passed through safeUiError before it is placed in the message shown to
        // the user.
        storageStatus.value = rootI18n.text(
            "storage.account_cache_save_failed",
            mapOf("error" to safeUiError(exception)),
        )
    }
}
