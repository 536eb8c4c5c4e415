/*
 * Wraps each piece of conflict-screen state in a typed extension property that reads and writes
 * `MutableState.value`, then drives a guarded action through those properties.
 * `runHostedDavAction` marks the screen busy, clears the error and runs the action in a coroutine.
 * If the action succeeds, it resets every conflict, confirmation and copy-source value and can
 * then refresh. Selecting a contact conflict stores it and clears both messages.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavCopySource
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Top-level helpers for the hosted DAV conflict controls: state accessors for the
// conflict, working, error, confirmation, copy-source and notice values, plus the
// runner that performs a guarded action and the selection handler for a contact conflict.

internal var MutableState<MorgaDavContactConflict?>.contact: MorgaDavContactConflict?
    get() = value
    set(value) { this.value = value }

internal var MutableState<MorgaDavCalendarConflict?>.calendar: MorgaDavCalendarConflict?
    get() = value
    set(value) { this.value = value }

internal var MutableState<MorgaDavTeamConflict?>.team: MorgaDavTeamConflict?
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.working: Boolean
    get() = value
    set(value) { this.value = value }

internal var MutableState<String?>.error: String?
    get() = value
    set(value) { this.value = value }

internal var MutableState<Boolean>.confirmDiscard: Boolean
    get() = value
    set(value) { this.value = value }

internal var MutableState<Boolean>.confirmLocalDiscard: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<MorgaDavCopySource?>.copySource: MorgaDavCopySource?
    get() = value
    set(value) { this.value = value }

internal var MutableState<String?>.notice: String?
    get() = value
    set(value) { this.value = value }

internal fun runHostedDavAction(
    blocked: Boolean,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
    onRefresh: suspend () -> Unit,
    contact: MutableState<MorgaDavContactConflict?>,
    calendar: MutableState<MorgaDavCalendarConflict?>,
    team: MutableState<MorgaDavTeamConflict?>,
    confirmDiscard: MutableState<Boolean>,
    confirmLocalDiscard: MutableState<Boolean>,
    copySource: MutableState<MorgaDavCopySource?>,
    refreshAfter: Boolean = false,
    action: suspend () -> Unit,
) {
    // When blocked, it returns before any state is touched, so no coroutine starts and the busy
    // flag stays as it was.
    if (blocked) return
    // Set before `launch` so the busy state is visible at once, not only once the coroutine is
    // scheduled.
    working.working = true
    error.error = null
    scope.launch {
        try {
            action()
            // These resets run only if `action` returns normally, so a failed action leaves the
            // open conflict and dialogs in place.
            contact.contact = null
            calendar.calendar = null
            team.team = null
            confirmDiscard.confirmDiscard = false
            confirmLocalDiscard.confirmLocalDiscard = false
            copySource.copySource = null
            // The refresh runs inside the same `try`, so its failures also reach `error`, and the
            // busy flag stays set until it finishes.
            if (refreshAfter) onRefresh()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope ends the coroutine rather than being shown as
            // an error message.
            throw e
        } catch (e: Exception) {
            error.error = safeUiError(e)
        } finally {
            // Cleared in `finally`, so success, failure and cancellation all end the busy state.
            working.working = false
        }
    }
}

private fun onContactConflictSelected(
    item: MorgaDavContactConflict,
    contact: MutableState<MorgaDavContactConflict?>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
) {
    // Error and notice are cleared along with the new selection so that messages from an earlier
    // conflict do not carry over.
    contact.contact = item
    error.error = null
    notice.notice = null
}
