/*
 * Tracks whether the mail app is visible in a shared state flow and, while it is, keeps an IMAP
 * inbox monitor open for each observed account. observeInboxChanges restarts on every visibility
 * change: becoming visible opens a monitor whose callbacks emit Unit, and becoming invisible
 * cancels the inner flow, which closes the monitor through awaitClose. Becoming visible also
 * acknowledges new mail when a storage context exists.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ImapInboxMonitor
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest

private val mailAppVisible = MutableStateFlow(false)

val foregroundMailPolling: StateFlow<Boolean> = mailAppVisible.asStateFlow()

fun setMailAppVisible(visible: Boolean) {
    mailAppVisible.value = visible
    if (visible) secureStorageApplicationContext()?.let(::acknowledgeNewMailIfOpen)
}

fun isMailAppVisible(): Boolean = mailAppVisible.value

@OptIn(ExperimentalCoroutinesApi::class)
fun observeInboxChanges(account: AccountDraft): Flow<Unit> = mailAppVisible.transformLatest { visible ->
    if (visible) emitAll(callbackFlow {
        val monitor = ImapInboxMonitor(
            account.toProtocolSettings(),
            { trySend(Unit) },
            hasScheduledMailSync(account),
        )
        awaitClose { monitor.close() }
    })
}
