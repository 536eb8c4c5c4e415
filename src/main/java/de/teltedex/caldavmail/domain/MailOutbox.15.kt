package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MailOutbox internal constructor(
    private val drafts: AccountMailDraftRepository,
    private val mutex: Mutex
) {
    /** Tries a queued mail immediately. Another worker cannot claim one that is SENDING. */
    suspend fun send(id: String, account: AccountDraft, sender: AccountMessageSender): OutgoingMailState {
        // Claim under the lock by moving QUEUED to SENDING, so a concurrent call sees SENDING and
        // returns without sending twice.
        var current = mutex.withLock {
            val items = read()
            check(items.none { it.draft.id == id && it.draft.accountKey != accountKey(account) })
            // An id no longer stored counts as already sent.
            val current = items.singleOrNull { it.draft.id == id } ?: return OutgoingMailState.SENT
            if (current.state != OutgoingMailState.QUEUED) return current.state
            write(items.map { if (it.draft.id == id) it.copy(state = OutgoingMailState.SENDING) else it })
            current
        }
        try {
            if (current.prepared) validateMailDraftAlias(account, current.draft) else {
            val encoded = drafts.prepare(account, current.draft)
            current = current.copy(draft = current.draft.copy(encoded = encoded), prepared = true)
            // Store the prepared draft even if the caller is cancelled meanwhile.
            withContext(NonCancellable) { mutex.withLock {
                write(read().map { item ->
                    if (item.draft.id == id) {
                        // Starts from the stored item so fields changed meanwhile are kept.
                        current = item.copy(draft = item.draft.copy(encoded = encoded), state = OutgoingMailState.SENDING, prepared = true)
                        current
                    } else item
                })
            } }
            }
        } catch (error: Exception) {
            // Cancellation also lands here and resets the mail to QUEUED before being rethrown.
            val state = when (error) {
                is MailDraftUnavailableException -> OutgoingMailState.DRAFT_MISSING
                is MailDraftRejectedException -> OutgoingMailState.INVALID
                else -> OutgoingMailState.QUEUED
            }
            withContext(NonCancellable) { finish(id, state) }
            if (error is CancellationException) throw error
            return state
        }
        // If cancelled before sending, put the mail back to QUEUED so it is not left stuck in
        // SENDING; ensureActive then throws.
        if (!coroutineContext.isActive) withContext(NonCancellable) { finish(id, OutgoingMailState.QUEUED) }
        coroutineContext.ensureActive()
        // Once sending starts it runs to the end, so its outcome is always recorded.
        val state = withContext(NonCancellable) {
            try {
                sender.send(account, current.draft)
                OutgoingMailState.SENT
            } catch (error: AccountMessagePermanentUnauthorizedException) {
                if (error.otherServerAccepted) OutgoingMailState.SENT else OutgoingMailState.INVALID
            } catch (_: MailMessageException) {
                OutgoingMailState.QUEUED
            }.also { finish(id, it) }
        }
        coroutineContext.ensureActive()
        if (state == OutgoingMailState.SENT) completeSentCopy(id, account, draftRemoved = false, deferImapFailure = true)
        return state
    }
}
