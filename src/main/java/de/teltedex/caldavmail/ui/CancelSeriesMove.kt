/*
 * Cancels one pending series move by its id, then increments the shared mutation request counter.
 * A failure is written to the queue error state, and the canceling flag is cleared however the
 * call ends.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.PendingCalendarMutation
import de.teltedex.caldavmail.domain.cancelPendingCalendarSeriesMove
import java.util.concurrent.CancellationException

internal suspend fun cancelSeriesMove(
    queue: CalendarMutationQueue,
    move: PendingCalendarMutation,
    calendarMutationRequest: MutableIntState,
    seriesMoveQueueError: MutableState<String?>,
    cancelingSeriesMove: MutableState<Boolean>
) {
    try {
        cancelPendingCalendarSeriesMove(queue, move.id)
        // The counter is incremented only after the cancel call returns, so a failed cancel leaves
        // it unchanged.
        calendarMutationRequest.intValue =
            calendarMutationRequest.intValue + 1
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        seriesMoveQueueError.value = error.safeUiError()
    } finally {
        cancelingSeriesMove.value = false
    }
}
