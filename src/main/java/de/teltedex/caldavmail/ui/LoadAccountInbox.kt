package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.AccountStore
import de.teltedex.caldavmail.domain.MailMessageSummary
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.inboxFolderId
import de.teltedex.caldavmail.domain.supportsMail
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Makes [account] the active mail account and shows its inbox: the folder, paging and job state of
 * the previous one is dropped, the cached inbox shows at once and the server's follows. A null or
 * calendar-only [account] leaves no mailbox open. The server's inbox is taken only while no other
 * load began and no mailbox mutation of the account was counted meanwhile, so a newer state is
 * never overwritten. [rootI18n] and [appScope] serve the open mailbox's later steps; this call
 * itself runs in its caller's coroutine.
 */
internal suspend fun loadAccountInbox(
    account: AccountDraft?,
    rootI18n: MorgaI18n,
    mailboxMutationRevisions: Map<String, Int>,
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
    activeAccount: MutableState<AccountDraft?>,
    unreadFilterEnabled: MutableState<Boolean>,
    selectedMailboxId: MutableState<String?>,
    selectedMailboxName: MutableState<String?>,
    mailboxSnapshot: MutableState<MailboxSnapshot?>,
    mailboxFromCache: MutableState<Boolean>,
    mailboxRefreshing: MutableState<Boolean>,
    storageStatus: MutableState<String?>,
    accountStore: AccountStore,
    offlineCache: OfflineCache?,
    prefetchMailbox: (AccountDraft, MailboxSnapshot, String) -> Unit,
    mailboxReader: AccountMailboxReader,
    notifyNewMessages: (AccountDraft, MailboxSnapshot, List<MailMessageSummary>) -> Unit,
    recordMailboxConnectionSuccess: () -> Unit,
    recordMailboxConnectionFailure: (Exception) -> Unit,
) {
    // The previous mailbox's jobs would write into the new one's state.
    listOf(olderPageJob, folderLoadJob, mailboxRefreshJob, messageCacheSyncJob).forEach { job ->
        job.value?.cancel()
        job.value = null
    }
    folderLoadGeneration.value++
    val generation = folderLoadGeneration.value
    olderLoading.value = false
    olderError.value = null
    historyLoaded.value = false
    olderReachedStart.value = false
    unreadFilterEnabled.value = false
    selectedMailboxId.value = null
    selectedMailboxName.value = null
    activeAccount.value = account
    if (account == null || !account.supportsMail()) {
        mailboxSnapshot.value = null
        mailboxFromCache.value = false
        return
    }
    val key = account.accountKey()
    accountStore.select(key)
    val cached = offlineCache?.loadMailbox(account)
    mailboxSnapshot.value = cached
    mailboxFromCache.value = cached != null
    val revision = mailboxMutationRevisions[key]
    mailboxRefreshing.value = true
    try {
        val loaded = mailboxReader.load(account, 50, null, cached)
        if (folderLoadGeneration.value != generation || mailboxMutationRevisions[key] != revision) return
        recordMailboxConnectionSuccess()
        mailboxSnapshot.value = loaded
        mailboxFromCache.value = false
        offlineCache?.saveMailbox(account, loaded, null, countsFromServer = true)
        // Only what the cached inbox did not hold is new; without a cache nothing is announced.
        if (cached != null) {
            val known = cached.messages.mapTo(HashSet()) { it.id }
            loaded.messages.filter { !it.isRead && it.id !in known }.takeIf { it.isNotEmpty() }
                ?.let { notifyNewMessages(account, loaded, it) }
        }
        storageStatus.value = null
        prefetchMailbox(account, loaded, inboxFolderId(account))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        if (folderLoadGeneration.value != generation) return
        recordMailboxConnectionFailure(error)
        storageStatus.value = safeUiError(error)
    } finally {
        if (folderLoadGeneration.value == generation) mailboxRefreshing.value = false
    }
}
