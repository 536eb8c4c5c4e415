/*
 * Resolves an unconfirmed calendar reply as sent or not sent, then increments the mutation request
 * counter and schedules a sync. Errors from either stage go to the load error state, and coroutine
 * cancellation is rethrown.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.resolveUnconfirmedCalendarReply
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync
import java.util.concurrent.CancellationException

internal suspend fun resolveCalendarReply(
    queue: CalendarMutationQueue,
    id: String,
    sent: Boolean,
    calendarMutationRequest: MutableIntState,
    loadError: MutableState<String?>
) {
    try {
        resolveUnconfirmedCalendarReply(queue, id, sent)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        loadError.value = error.safeUiError()
        // Returning here skips the counter increment and the sync, so nothing is scheduled after a
        // failed resolve.
        return
    }
    try {
        calendarMutationRequest.intValue =
            calendarMutationRequest.intValue + 1
        scheduleCalendarMutationSync()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        loadError.value = error.safeUiError()
    }
}
