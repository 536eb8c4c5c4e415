/*
 * Retries a reviewed series move through the mutation queue, then increments the request counter
 * and schedules a sync. A failure becomes text through the calendar i18n and is stored as the
 * queue error. The canceling flag is reset in every outcome.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.PendingCalendarMutation
import de.teltedex.caldavmail.domain.retryReviewedCalendarMutation
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync
import java.util.concurrent.CancellationException

internal suspend fun retrySeriesMove(
    move: PendingCalendarMutation,
    mutationQueue: CalendarMutationQueue,
    calendarI18n: MorgaI18n,
    calendarMutationRequest: MutableIntState,
    seriesMoveQueueError: MutableState<String?>,
    cancelingSeriesMove: MutableState<Boolean>
) {
    try {
        retryReviewedCalendarMutation(move, mutationQueue)
        calendarMutationRequest.intValue =
            calendarMutationRequest.intValue + 1
        scheduleCalendarMutationSync()
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error, and the
        // finally block still clears the flag.
        throw cancelled
    } catch (failure: Exception) {
        seriesMoveQueueError.value =
            failure.calendarVersionFailureText(calendarI18n)
    } finally {
        cancelingSeriesMove.value = false
    }
}
