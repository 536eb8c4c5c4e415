/*
 * Handles a tap that cancels a pending series move by running the queue cancellation in a
 * coroutine on the given scope. The busy flag and the old error are set at once, before the work
 * starts. The outcome then either bumps a request counter or stores a message for display.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.PendingCalendarMutation
import de.teltedex.caldavmail.domain.cancelPendingCalendarSeriesMove

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CancelSeriesMoveAction(
    private val scope: CoroutineScope,
    private val cancelingSeriesMoveDelegate: MutableState<Boolean>,
    private val seriesMoveQueueErrorDelegate: MutableState<String?>,
    private val mutationQueue: CalendarMutationQueue,
    private val move: PendingCalendarMutation,
    private val calendarMutationRequestDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Both states are set synchronously, so the UI shows progress and drops any stale error
        // before the coroutine runs.
        cancelingSeriesMoveDelegate.value = true
        seriesMoveQueueErrorDelegate.value = null
        scope.launch {
            val error = runCatching { cancelPendingCalendarSeriesMove(mutationQueue, move.id) }.exceptionOrNull()
            // The busy flag is cleared before branching, so it resets on success and on failure
            // alike.
            cancelingSeriesMoveDelegate.value = false
            if (error == null) {
                // Observers react only to the counter's change in value, so a success moves it
                // from 3 to 4.
                calendarMutationRequestDelegate.intValue = calendarMutationRequestDelegate.intValue + 1
            } else {
                seriesMoveQueueErrorDelegate.value = error.safeUiError()
            }
        }
    }

}
