/*
 * Applies a caller-supplied transform to one stored account, then brings the Compose state that
 * mirrors accounts and the open mailbox in line with the store. The change goes through
 * AccountStore.update, and the account list state is then reloaded from the store. If the edited
 * account is the active one and supports mail, a change in its mailbox overrides triggers a full
 * inbox reload through loadAccountInbox; otherwise only the active account value is swapped. On
 * success the storage status is cleared and a background mail setup request may be raised;
 * cancellation is rethrown, and other failures become a localized storage status message.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.AccountStore
import de.teltedex.caldavmail.domain.MailMessageSummary
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.supportsMail
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Most MutableState parameters are only passed through to loadAccountInbox; this function writes
 * directly only to the account list, active account, storage status and background setup request.
 */
internal suspend fun updateAccountSettings(
    accountStore: AccountStore,
    key: String,
    rootI18n: MorgaI18n,
    transform: (AccountDraft) -> AccountDraft,
    accountsDelegate: androidx.compose.runtime.MutableState<List<AccountDraft>>,
    activeAccountDelegate: androidx.compose.runtime.MutableState<AccountDraft?>,
    mailboxMutationRevisions: MutableMap<String, Int>,
    appScope: CoroutineScope,
    olderPageJobDelegate: androidx.compose.runtime.MutableState<Job?>,
    olderLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    olderErrorDelegate: androidx.compose.runtime.MutableState<String?>,
    historyLoadedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    olderReachedStartDelegate: androidx.compose.runtime.MutableState<Boolean>,
    folderLoadJobDelegate: androidx.compose.runtime.MutableState<Job?>,
    mailboxRefreshJobDelegate: androidx.compose.runtime.MutableState<Job?>,
    messageCacheSyncJobDelegate: androidx.compose.runtime.MutableState<Job?>,
    folderLoadGenerationDelegate: androidx.compose.runtime.MutableState<Int>,
    unreadFilterEnabledDelegate: androidx.compose.runtime.MutableState<Boolean>,
    selectedMailboxIdDelegate: androidx.compose.runtime.MutableState<String?>,
    selectedMailboxNameDelegate: androidx.compose.runtime.MutableState<String?>,
    mailboxSnapshotDelegate: androidx.compose.runtime.MutableState<MailboxSnapshot?>,
    mailboxFromCacheDelegate: androidx.compose.runtime.MutableState<Boolean>,
    mailboxRefreshingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    storageStatusDelegate: androidx.compose.runtime.MutableState<String?>,
    offlineCache: OfflineCache,
    prefetchMailbox: (AccountDraft, MailboxSnapshot, String) -> Unit,
    mailboxReader: AccountMailboxReader,
    notifyNewMessages: (AccountDraft, MailboxSnapshot, List<MailMessageSummary>) -> Unit,
    recordMailboxConnectionSuccess: () -> Unit,
    recordMailboxConnectionFailure: (Exception) -> Unit,
    requestMailBackgroundSetupDelegate: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Set inside the update lambda so the decision uses the same previous and candidate pair the
    // store was given; it stays false if update returns null or throws.
    var mailNotificationsEnabled = false
    try {
        // A null result ends the function early, with no state written and the storage status left
        // unchanged.
        val updated = accountStore.update(key, { previous ->
            val candidate = transform(previous)
            mailNotificationsEnabled = mailBackgroundSetupNeeded(previous, candidate)
            candidate
        }) ?: return
        // The list is read back from the store instead of using updated, so the UI matches what
        // was saved; the stored copy is then found by a case-insensitive account key match.
        accountsDelegate.value = accountStore.list()
        val storedUpdated = accountsDelegate.value.firstOrNull { it.accountKey().equals(key, ignoreCase = true) }
        // Only the active, mail-capable account needs its open mailbox handled; edits to any other
        // account stop after the list refresh.
        if (storedUpdated != null &&
            storedUpdated.supportsMail() &&
            activeAccountDelegate.value?.accountKey()?.equals(key, ignoreCase = true) == true
        ) {
            // Compared before activeAccountDelegate is replaced, so the old overrides are still
            // visible here; any difference sends the new account into loadAccountInbox to rebuild
            // the mailbox state.
            val overridesChanged = activeAccountDelegate.value?.mailboxOverrides != storedUpdated.mailboxOverrides
            if (overridesChanged) {
                loadAccountInbox(
                    account = storedUpdated,
                    rootI18n = rootI18n,
                    mailboxMutationRevisions = mailboxMutationRevisions,
                    appScope = appScope,
                    olderPageJob = olderPageJobDelegate,
                    olderLoading = olderLoadingDelegate,
                    olderError = olderErrorDelegate,
                    historyLoaded = historyLoadedDelegate,
                    olderReachedStart = olderReachedStartDelegate,
                    folderLoadJob = folderLoadJobDelegate,
                    mailboxRefreshJob = mailboxRefreshJobDelegate,
                    messageCacheSyncJob = messageCacheSyncJobDelegate,
                    folderLoadGeneration = folderLoadGenerationDelegate,
                    activeAccount = activeAccountDelegate,
                    unreadFilterEnabled = unreadFilterEnabledDelegate,
                    selectedMailboxId = selectedMailboxIdDelegate,
                    selectedMailboxName = selectedMailboxNameDelegate,
                    mailboxSnapshot = mailboxSnapshotDelegate,
                    mailboxFromCache = mailboxFromCacheDelegate,
                    mailboxRefreshing = mailboxRefreshingDelegate,
                    storageStatus = storageStatusDelegate,
                    accountStore = accountStore,
                    offlineCache = offlineCache,
                    prefetchMailbox = prefetchMailbox,
                    mailboxReader = mailboxReader,
                    notifyNewMessages = notifyNewMessages,
                    recordMailboxConnectionSuccess = recordMailboxConnectionSuccess,
                    recordMailboxConnectionFailure = recordMailboxConnectionFailure,
                )
            } else {
                // Overrides are unchanged, so the open mailbox is kept and only the account object
                // is replaced.
                activeAccountDelegate.value = storedUpdated
            }
        }
        // Cleared only after every earlier step succeeded, which removes a message left by an
        // earlier failed save.
        storageStatusDelegate.value = null
        if (mailNotificationsEnabled) {
            // Only ever set to true here, so a pending request is not cancelled by a later update
            // that needs no setup.
            requestMailBackgroundSetupDelegate.value = true
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failed save.
        throw cancelled
    } catch (error: Exception) {
        // Covers errors from the store, the transform or the inbox reload; the account list or
        // active account may already hold new values when this runs.
        storageStatusDelegate.value =
            rootI18n.text("storage.account_cache_save_failed", mapOf("error" to safeUiError(error)))
    }
}
