/*
 * Brings the offline message cache for one IMAP folder up to date with the server, then trims the
 * on-screen folder if it still matches. Everything runs under a shared mutex, so only one prefetch
 * works on the cache at a time. The cached UIDs for the snapshot's uidValidity go to the
 * synchronizer, each returned message is written through the cache's per-message load wrapper, and
 * the cache keeps only the live UIDs. Coroutine cancellation propagates, while any other failure
 * is logged as a warning and not thrown.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageCacheSynchronizer
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.sameImapFolderPath
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun prefetchMailbox(
    messageCachePrefetchMutex: Mutex,
    diagnosticService: DiagnosticService,
    offlineCache: OfflineCache,
    account: AccountDraft,
    mailboxId: String,
    snapshot: MailboxSnapshot,
    messageCacheSynchronizer: AccountMessageCacheSynchronizer,
    generation: Int,
    mailboxSnapshotState: MutableState<MailboxSnapshot?>,
    historyLoadedState: MutableState<Boolean>,
    folderLoadGenerationState: MutableState<Int>,
    activeAccountState: MutableState<AccountDraft?>,
    selectedMailboxIdState: MutableState<String?>
) {
    try {
        messageCachePrefetchMutex.withLock {
            // Cached UIDs are read for the snapshot's uidValidity, so the synchronizer compares
            // against entries from the same UID epoch.
            val cachedUids = offlineCache.cachedMessageUids(account, mailboxId, snapshot.uidValidity)
            val synced = messageCacheSynchronizer.load(
                account = account,
                mailboxId = mailboxId,
                cachedMessageUids = cachedUids,
                refreshMessageUids = emptySet(),
                trustedImageSenders = emptySet(),
                uidValidity = snapshot.uidValidity
            )
            // Each loaded message is stored inside withMessageLoad, keyed by account, folder, UID
            // and uidValidity.
            synced.loadedMessages.forEach { (uid, message) ->
                offlineCache.withMessageLoad(
                    account = account,
                    mailboxId = mailboxId,
                    messageUid = uid,
                    uidValidity = snapshot.uidValidity
                ) {
                    prefetchMessageLoader(offlineCache, account, mailboxId, uid, snapshot, message)
                }
            }
            // Pruning uses liveMessageUids, so cached messages the server no longer reports for
            // this uidValidity are discarded.
            offlineCache.retainMessages(account, mailboxId, synced.liveMessageUids, snapshot.uidValidity)
            val currentSnapshot = mailboxSnapshotState.value
            // The UI snapshot is edited only if nothing has moved on: history is loaded, no newer
            // folder load has bumped the generation, and the same account, folder and uidValidity
            // are still shown.
            if (historyLoadedState.value &&
                generation == folderLoadGenerationState.value &&
                activeAccountState.value?.accountKey() == account.accountKey() &&
                viewedMailbox(selectedMailboxIdState, currentSnapshot) == mailboxId &&
                currentSnapshot?.uidValidity == snapshot.uidValidity &&
                snapshot.uidNext > 0
            ) {
                // Drop messages of this folder below uidNext that the server no longer reports.
                val messages = currentSnapshot.messages.filter { message ->
                    if (!sameImapFolderPath(message.mailboxId, mailboxId)) return@filter true
                    // A non-numeric id becomes Long.MAX_VALUE and is kept. With uidNext 100, "42"
                    // missing from the live set is dropped, while "105" stays.
                    val uid = message.id.toLongOrNull() ?: Long.MAX_VALUE
                    uid >= snapshot.uidNext || synced.liveMessageUids.contains(message.id)
                }
                mailboxSnapshotState.value = currentSnapshot.copy(messages = messages)
            }
            diagnosticService.info(
                "message.cache.prefetch.complete",
                "folder=$mailboxId loaded=${synced.loadedMessages.size} total=${synced.liveMessageUids.size}"
            )
        }
    } catch (exception: CancellationException) {
        // Cancellation is rethrown here because the general Exception handler below would
        // otherwise swallow it.
        throw exception
    } catch (exception: Exception) {
        diagnosticService.warning("message.cache.prefetch.failed", exception.safeUiError())
    }
}
