/*
 * Removes an account in a fixed order: first from the default mail outbox, then from the account
 * store. After that it republishes the stored account list. If the removed account was the active
 * one, it loads the inbox of whatever account the store now reports. A failure in either removal
 * step puts the error in storageStatus and stops, so later steps never run. Coroutine cancellation
 * is rethrown instead of being shown as a status.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

private class RemoveAccountAndLoadInbox(
    private val account: AccountDraft,
    private val accountStore: AccountStore,
    private val storageStatus: MutableState<String?>,
    private val accounts: MutableState<List<AccountDraft>>,
    private val activeAccount: MutableState<AccountDraft?>,
    private val rootI18n: MorgaI18n,
    private val mailboxMutationRevisions: Map<String, Int>,
    private val appScope: CoroutineScope,
    private val olderPageJob: MutableState<Job?>,
    private val olderLoading: MutableState<Boolean>,
    private val olderError: MutableState<String?>,
    private val historyLoaded: MutableState<Boolean>,
    private val olderReachedStart: MutableState<Boolean>,
    private val folderLoadJob: MutableState<Job?>,
    private val mailboxRefreshJob: MutableState<Job?>,
    private val messageCacheSyncJob: MutableState<Job?>,
    private val folderLoadGeneration: MutableState<Int>,
    private val unreadFilterEnabled: MutableState<Boolean>,
    private val selectedMailboxId: MutableState<String?>,
    private val selectedMailboxName: MutableState<String?>,
    private val mailboxSnapshot: MutableState<MailboxSnapshot?>,
    private val mailboxFromCache: MutableState<Boolean>,
    private val mailboxRefreshing: MutableState<Boolean>,
    private val offlineCache: OfflineCache,
    private val prefetchMailbox: (AccountDraft, MailboxSnapshot, String?) -> Unit,
    private val mailboxReader: AccountMailboxReader,
    private val notifyNewMessages: (AccountDraft, MailboxSnapshot, List<MailMessageSummary>) -> Unit,
    private val recordMailboxConnectionSuccess: () -> Unit,
    private val recordMailboxConnectionFailure: (Exception) -> Unit,
) {
    suspend operator fun invoke() {
        try {
            // The outbox is cleared first, so if this throws, the account remains in the store and
            // in the list.
            defaultMailOutbox().removeAccount(accountKey(account))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            storageStatus.value = error.safeUiError()
            return
        }
        try {
            // The second argument passes whether this account supports mail, as computed from the
            // draft being removed.
            accountStore.remove(accountKey(account), supportsMail(account))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            storageStatus.value = error.safeUiError()
            return
        }
        // The list is read back from the store rather than filtered locally, so the UI shows
        // exactly what remains persisted. Exceptions from list() and load() are not caught here
        // and propagate to the caller.
        val loadedAccounts = accountStore.list()
        accounts.value = loadedAccounts
        val active = activeAccount.value
        // If nothing is active, activeKey is null. The nullable equals below then yields false and
        // the method returns without reloading.
        val activeKey = active?.let(::accountKey)
        // Only reload the inbox when the removed account was the active one.
        if (!activeKey.equals(accountKey(account), ignoreCase = true)) {
            return
        }
        // The next account is whatever the store now yields as current after the removal.
        val nextAccount = accountStore.load()
        // Every shared job holder, loading flag, mailbox state and callback is handed over so the
        // inbox load can act on the same state the rest of the UI reads. storageStatus is not
        // cleared on this path.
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
            account = nextAccount,
        )
    }
}
