/*
 * Removes an account in two steps: first its outbox entry, then its stored record, and stops at
 * the first step that fails, showing the error in storageStatus. After both steps succeed, the
 * account list state is read again from the store. If the removed account was the active one, the
 * inbox reload goes to loadAccountInbox, which receives all of the screen's mailbox state and job
 * holders unchanged. At each step, cancellation is rethrown so that it is never shown as a storage
 * error.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.AccountStore
import de.teltedex.caldavmail.domain.MailMessageSummary
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultMailOutbox
import de.teltedex.caldavmail.domain.supportsMail
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Must run inside a coroutine. Apart from account and the two stores, every parameter is either
 * written here or passed on to loadAccountInbox.
 */
internal suspend fun removeAccountAndReload(
    account: AccountDraft,
    accountStore: AccountStore,
    storageStatus: MutableState<String?>,
    accounts: MutableState<List<AccountDraft>>,
    activeAccount: MutableState<AccountDraft?>,
    rootI18n: MorgaI18n,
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
    selectedMailboxId: MutableState<String?>,
    selectedMailboxName: MutableState<String?>,
    mailboxSnapshot: MutableState<MailboxSnapshot?>,
    mailboxFromCache: MutableState<Boolean>,
    mailboxRefreshing: MutableState<Boolean>,
    offlineCache: OfflineCache,
    prefetchMailbox: (AccountDraft, MailboxSnapshot, String?) -> Unit,
    mailboxReader: AccountMailboxReader,
    notifyNewMessages: (AccountDraft, MailboxSnapshot, List<MailMessageSummary>) -> Unit,
    recordMailboxConnectionSuccess: () -> Unit,
    recordMailboxConnectionFailure: (Exception) -> Unit,
) {
    try {
        defaultMailOutbox().removeAccount(account.accountKey())
    } catch (error: CancellationException) {
        // This catch must stay ahead of the generic Exception catch. CancellationException is
        // itself an Exception, so the later catch would otherwise swallow it and stop cancellation
        // from reaching the caller.
        throw error
    } catch (error: Exception) {
        storageStatus.value = error.safeUiError()
        // Returning here leaves the stored account, the list and the inbox unchanged, and the
        // store removal is never attempted.
        return
    }
    try {
        accountStore.remove(account.accountKey(), account.supportsMail())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        storageStatus.value = error.safeUiError()
        return
    }
    // This only runs after both removals succeed, so the list no longer shows the removed account.
    accounts.value = accountStore.list()
    // Only reload the inbox when the removed account was the active one.
    val oldActive = activeAccount.value?.accountKey()
    // With no active account, oldActive is null and the null-safe equals returns false, so nothing
    // is reloaded. Keys "Work@x" and "work@x" count as the same.
    if (!oldActive.equals(account.accountKey(), ignoreCase = true)) {
        return
    }
    // The new inbox account is whatever accountStore.load() returns once the removal is done.
    loadAccountInbox(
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
        account = accountStore.load(),
    )
}
