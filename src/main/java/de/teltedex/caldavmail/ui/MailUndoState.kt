/*
 * Keeps timed undo offers and one transient feedback message as Compose snapshot state, so UI that
 * reads them recomposes when they change. offer adds an entry with a deadline and removes it again
 * after MailUndoDuration in the given scope. undo takes an entry out and runs its action only if
 * it was still listed and its deadline has not passed. report replaces the feedback and schedules
 * its clearing, which a newer report overrides through a revision counter.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.teltedex.caldavmail.domain.AccountDraft
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MailUndoState(
    private val scope: CoroutineScope,
    private val timeSource: TimeSource = TimeSource.Monotonic,
    val findAccount: (String) -> AccountDraft? = { null },
) {
    class Offer(val label: String, val deadline: TimeMark, val undo: suspend () -> Unit)

    private val pending: SnapshotStateList<Offer> = mutableStateListOf()
    val offers: List<Offer> get() = pending
    var feedback by mutableStateOf<String?>(null)
        private set
    private var feedbackRevision = 0

    /** Offers an undo for an action; the offer expires after MailUndoDuration */
    fun offer(label: String, undo: suspend () -> Unit) {
        val offer = Offer(label, timeSource.markNow() + MailUndoDuration, undo)
        pending.add(offer)
        // Runs in the given scope, not in composition.
        scope.launch {
            delay(MailUndoDuration)
            pending.remove(offer)
        }
    }

    fun undo(offer: Offer) {
        // Removing the offer first makes a repeated undo for the same offer return here, so its
        // action runs at most once.
        if (!pending.remove(offer)) return
        if (!offer.deadline.hasPassedNow()) {
            scope.launch { offer.undo() }
        }
    }

    fun report(label: String) {
        feedbackRevision++
        val revision = feedbackRevision
        feedback = label
        scope.launch {
            delay(MailUndoDuration)
            // Only clear if no newer feedback has come in since
            if (feedbackRevision == revision) feedback = null
        }
    }
}
