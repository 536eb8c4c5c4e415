/*
 * Saves an account draft locally, updates the shared Compose state for the account list and active
 * account, and then tries to connect a CardDAV address book for the account. invoke runs
 * saveLocally first; if the local save fails, it only sets a storage status message and stops.
 * saveLocally keeps the earlier active account selected when a different mail account is saved,
 * and reloads the inbox only when the active account's mailbox overrides changed. The address-book
 * step runs for new mail accounts, or for drafts whose mail services were already checked on save,
 * and its non-cancellation failures are logged as warnings instead of being thrown.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.AccountStore
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MailMessageSummary
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.discoverMailAccountAddressBook
import de.teltedex.caldavmail.domain.supportsMail
import de.teltedex.caldavmail.domain.vaultSyncRequests
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

/**
 * The action writes to these UI states directly, and passes most of them on unchanged to
 * loadAccountInbox when the active account's mailboxes must be reloaded.
 */
internal class SaveConfiguredAccountAction(
    private val account: AccountDraft,
    private val accountStore: AccountStore,
    private val rootI18n: MorgaI18n,
    private val diagnosticService: DiagnosticService,
    private val activeAccount: MutableState<AccountDraft?>,
    private val accounts: MutableState<List<AccountDraft>>,
    private val mailboxMutationRevisions: MutableMap<String, Int>,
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
    private val storageStatus: MutableState<String?>,
    private val offlineCache: OfflineCache?,
    private val prefetchMailbox: (AccountDraft, MailboxSnapshot, String) -> Unit,
    private val mailboxReader: AccountMailboxReader,
    private val notifyNewMessages: (AccountDraft, MailboxSnapshot, List<MailMessageSummary>) -> Unit,
    private val recordMailboxConnectionSuccess: () -> Unit,
    private val recordMailboxConnectionFailure: (Exception) -> Unit,
    private val requestMailBackgroundSetup: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // runCatching catches every Throwable, so the handler rethrows cancellation and
        // non-Exception errors and turns only ordinary exceptions into the status message.
        val isNewMailAccount = runCatching { saveLocally() }
            .getOrElse { error ->
                if (error is CancellationException || error !is Exception) throw error
                storageStatus.value =
                    rootI18n.text("storage.account_cache_save_failed", mapOf("error" to error.safeUiError()))
                return
            }
        // Only a mail account whose key was not stored before can request background setup, so
        // saving an existing account again never raises the flag here.
        if (isNewMailAccount && mailBackgroundSetupNeeded(null, account)) {
            requestMailBackgroundSetup.value = true
        }
        // An existing account that was not checked on save skips address-book discovery entirely.
        if (!isNewMailAccount && !account.mailServicesCheckedOnSave) {
            return
        }
        try {
            // The pair is (name, source), taken either from the check done at save time or from
            // fresh discovery; a null from either path ends the action silently.
            val checkedAddressBook = if (account.mailServicesCheckedOnSave) {
                account.checkedAddressBookOnSave
            } else {
                discoverMailAccountAddressBook(account)
            } ?: return

            val addressBookName = checkedAddressBook.first
            val addressBookSource = checkedAddressBook.second
            val cloudController = defaultMorgaCloudController()
            val contactOriginsRepository = cloudController.contactOriginsRepository()

            // For unchecked drafts, any unclassified contact source link stops the auto-connect; a
            // null repository counts as having no links.
            if (!account.mailServicesCheckedOnSave) {
                if (contactOriginsRepository?.unclassifiedContactSourceLinks().orEmpty().isNotEmpty()) {
                    return
                }
            }
            // The store is read again after the suspending discovery, so a configuration that was
            // removed or whose password changed in the meantime is not connected. The key match
            // here is case-sensitive.
            val localConfigurationStillCurrent = accountStore.list().any { stored ->
                stored.accountKey() == account.accountKey() &&
                    stored.password == account.password
            }
            if (!localConfigurationStillCurrent) {
                return
            }

            val repository = defaultAddressBookRepository()
            val firstBook = repository.connectCardDav(
                addressBookName,
                addressBookSource,
                contactOriginsRepository,
                true,
            )
            // tryEmit signals a vault sync without suspending.
            vaultSyncRequests.tryEmit(Unit)
            contactOriginsRepository?.let { origins ->
                cloudController.syncContactOriginsIfUnlocked(origins)
            }
            // The first book is refreshed only after the connect call and the optional origins
            // sync.
            repository.refresh(firstBook)
        } catch (error: Exception) {
            // Cancellation is rethrown so the coroutine still stops instead of logging a warning.
            if (error is CancellationException) throw error
            diagnosticService.warning(
                "contacts.carddav.auto_connect_failed",
                error.safeUiError(),
            )
            // Only drafts checked on save show the error to the user; failures on the discovery
            // path are only logged.
            if (account.mailServicesCheckedOnSave) {
                storageStatus.value = error.safeUiError()
            }
        }
    }

    // Returns true only for a mail account whose key, ignoring case, was absent from the store
    // before this save. The check runs before save, because afterwards the key would always be
    // present.
    private suspend fun saveLocally(): Boolean {
        val previouslyActiveAccount = activeAccount.value

        val isNewMailAccount =
            account.supportsMail() &&
                accountStore.list().none { saved ->
                    saved.accountKey().equals(account.accountKey(), ignoreCase = true)
                }

        // A copy of the draft is stored, not the draft instance itself.
        accountStore.save(account.copy())
        // When a mail account other than the active one is saved, the earlier active account is
        // selected in the store again.
        if (
            account.supportsMail() &&
            previouslyActiveAccount != null &&
            !previouslyActiveAccount.accountKey().equals(account.accountKey(), ignoreCase = true)
        ) {
            accountStore.select(previouslyActiveAccount.accountKey())
        }

        // The list is read after save and select so the UI sees the stored state.
        accounts.value = accountStore.list()

        // The comparison ignores case, so "Alice@x" and "alice@x" count as the same account. With
        // no earlier active account, the null-safe equals gives false because the draft key is not
        // null.
        val replacedActiveAccount = previouslyActiveAccount?.accountKey().equals(
            account.accountKey(),
            ignoreCase = true,
        )

        if (account.supportsMail() && replacedActiveAccount) {
            // If the overrides are unchanged, the active account is only swapped for its stored
            // version. Any change triggers a full inbox reload.
            if (previouslyActiveAccount?.mailboxOverrides == account.mailboxOverrides) {
                activeAccount.value = accounts.value.firstOrNull {
                    it.accountKey() == account.accountKey()
                }
            } else {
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
                    account = account,
                )
            }
        }
        // The status is cleared only after every step has finished without throwing.
        storageStatus.value = null
        return isNewMailAccount
    }
}
