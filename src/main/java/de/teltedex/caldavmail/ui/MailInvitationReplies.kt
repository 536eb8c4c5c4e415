package de.teltedex.caldavmail.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Invitation-response flows: in-flight replies, buffered prompts per mailbox and
 * per-mailbox feedback messages. Replies run in [scope].
 */
class MailInvitationReplies(private val scope: CoroutineScope) {
    /** Invitation responses in flight; a second response to the same key is rejected. */
    private val pending: SnapshotStateMap<InvitationReplyKey, Unit> = mutableStateMapOf()

    /** Buffered prompts, each paired with its owning mailbox. */
    private val prompts: SnapshotStateList<Pair<Triple<String, String, Long>, InvitationReplyPrompt>> =
        mutableStateListOf()

    /** Latest feedback message per mailbox. */
    private val feedback: SnapshotStateMap<Triple<String, String, Long>, String> = mutableStateMapOf()

    fun isPending(key: InvitationReplyKey): Boolean = key in pending

    /** Leaves the reader immediately, then answers via [respond]. Returns false if this
        request is already pending. */
    fun start(key: InvitationReplyKey, leaveReader: () -> Unit, respond: suspend CoroutineScope.() -> Unit): Boolean {
        // Marked pending before leaving the reader and launching, so a repeat call during either
        // is refused.
        if (key in pending) return false
        pending[key] = Unit
        leaveReader()
        scope.launch {
            try {
                respond(this)
            } finally {
                // Runs on success, failure or cancellation, so the same invitation can be answered
                // again afterwards.
                pending.remove(key)
            }
        }
        return true
    }

    /** Buffers a prompt against its owning mailbox. */
    fun offerPrompt(mailbox: Triple<String, String, Long>, prompt: InvitationReplyPrompt) {
        // Duplicates are kept; the same pair can be buffered more than once.
        prompts += mailbox to prompt
    }

    /** First buffered prompt of [mailbox], or null. */
    fun nextPrompt(mailbox: Triple<String, String, Long>): InvitationReplyPrompt? =
        prompts.firstOrNull { it.first == mailbox }?.second

    /** Removes this one prompt; other buffered prompts stay. */
    fun dismissPrompt(mailbox: Triple<String, String, Long>, prompt: InvitationReplyPrompt) {
        // List minus removes only the first equal pair, so a duplicated prompt needs one dismissal
        // per copy.
        prompts -= (mailbox to prompt)
    }

    fun report(mailbox: Triple<String, String, Long>, message: String) {
        feedback[mailbox] = message
    }

    fun feedbackFor(mailbox: Triple<String, String, Long>): String? = feedback[mailbox]

    /** Clears the feedback only if it is still [message]. */
    fun clearFeedback(mailbox: Triple<String, String, Long>, message: String) {
        // The comparison keeps a message reported since from being removed by a clear meant for an
        // older one.
        if (feedback[mailbox] == message) feedback.remove(mailbox)
    }
}
