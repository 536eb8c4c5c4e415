/*
 * Wraps a series-move retry as a callback that takes no arguments. Calling it marks the move as
 * busy, clears any earlier error and launches the retry in the given scope. That retry later
 * resets the flag and may set a new error.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.PendingCalendarMutation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RetrySeriesMoveAction(
    private val scope: CoroutineScope,
    private val cancelingSeriesMove: MutableState<Boolean>,
    private val seriesMoveQueueError: MutableState<String?>,
    private val move: PendingCalendarMutation,
    private val mutationQueue: CalendarMutationQueue,
    private val calendarI18n: MorgaI18n,
    private val calendarMutationRequest: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Both state writes happen synchronously before the launch, so the busy flag and the
        // cleared error are set before the coroutine starts.
        cancelingSeriesMove.value = true
        seriesMoveQueueError.value = null
        scope.launch {
            retrySeriesMove(
                move = move,
                mutationQueue = mutationQueue,
                calendarI18n = calendarI18n,
                calendarMutationRequest = calendarMutationRequest,
                seriesMoveQueueError = seriesMoveQueueError,
                cancelingSeriesMove = cancelingSeriesMove
            )
        }
    }
}
