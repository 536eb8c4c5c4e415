/*
 * Loads one mailbox into Compose UI state by showing any offline cached snapshot first, then
 * fetching a fresh one through the reader. The fresh snapshot is saved and published only if the
 * selected mailbox, the active account and the account's mutation revision still match the values
 * at launch; the folder load generation is also checked before publishing. Publishing resets the
 * older-page state. A failure is reported through the callback.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

/**
 * The loadGeneration and mutationRevision values are captured when the load starts and compared
 * against live state to detect stale results.
 */
private suspend fun openMailboxLoad(
    mailbox: Mailbox,
    offlineCache: OfflineCache,
    account: AccountDraft,
    prefetchMailbox: (AccountDraft, MailboxSnapshot, String) -> Unit,
    mailboxReader: AccountMailboxReader,
    mailboxMutationRevisions: Map<String, Int>,
    mutationRevision: Int?,
    loadGeneration: Int,
    recordMailboxConnectionSuccess: () -> Unit,
    recordMailboxConnectionFailure: (Exception) -> Unit,
    mailboxSnapshot: MutableState<MailboxSnapshot>,
    mailboxFromCache: MutableState<Boolean>,
    selectedMailboxId: MutableState<String>,
    activeAccount: MutableState<AccountDraft?>,
    folderLoadGeneration: MutableState<Int>,
    olderPageJob: MutableState<Job?>,
    olderLoading: MutableState<Boolean>,
    olderError: MutableState<String?>,
    historyLoaded: MutableState<Boolean>,
    olderReachedStart: MutableState<Boolean>,
    storageStatus: MutableState<String?>,
    mailboxRefreshing: MutableState<Boolean>,
) {
    // Records whether cached data was shown, so a failed fetch keeps that view without an error
    // message.
    var cachedHit = false
    try {
        // The inbox is cached under the account's default entry (no mailbox id).
        val cached = offlineCache.loadMailbox(account, if (mailbox.role == MailboxRole.INBOX) null else mailbox.id)
        if (cached != null) {
            cachedHit = true
            mailboxSnapshot.value = cached
            mailboxFromCache.value = true
            prefetchMailbox(account, cached, mailbox.id)
        }
        val snapshot = mailboxReader.load(
            account,
            50,
            mailbox.id,
            cached,
        )
        val currentActive = activeAccount.value
        // The user may have switched mailbox or account while the fetch was suspended, so the
        // result is dropped.
        if (selectedMailboxId.value != mailbox.id || currentActive?.accountKey() != account.accountKey()) {
            return
        }
        // If the account's revision moved on since launch, for example from 3 to 4, this snapshot
        // predates a local change and is discarded unsaved.
        if (mailboxMutationRevisions[account.accountKey()] != mutationRevision) {
            return
        }
        val saved = if (mailbox.role == MailboxRole.INBOX) {
            offlineCache.saveInboxIfUnchanged(account, cached, snapshot)
        } else {
            offlineCache.saveMailbox(account, snapshot, mailbox.id, true)
            true
        }
        // If the inbox changed meanwhile, show the cached state instead of the fetched one.
        val current = if (saved) snapshot else offlineCache.loadMailbox(account) ?: return
        // Re-checked after saving so that a newer folder load or mutation started meanwhile takes
        // precedence.
        if (folderLoadGeneration.value != loadGeneration || mailboxMutationRevisions[account.accountKey()] != mutationRevision) return
        mailboxSnapshot.value = current
        selectedMailboxId.value = mailbox.id
        // Paging state is reset because any older pages belonged to the previously shown snapshot.
        olderPageJob.value = null
        olderLoading.value = false
        olderError.value = null
        historyLoaded.value = false
        olderReachedStart.value = false
        mailboxFromCache.value = false
        prefetchMailbox(account, current, mailbox.id)
        recordMailboxConnectionSuccess()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        recordMailboxConnectionFailure(exception)
        storageStatus.value = if (!cachedHit) safeUiError(exception) else null
    } finally {
        // Only the latest load clears the flag, so an earlier load finishing late leaves a newer
        // load's indicator showing.
        if (folderLoadGeneration.value == loadGeneration) {
            mailboxRefreshing.value = false
        }
    }
}
