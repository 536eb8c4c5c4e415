/*
 * Queues a move of a recurring series to another calendar of the same account, then closes the
 * editor, bumps the mutation request counter and schedules a sync. Failures become a UI error
 * message, and the saving flag is cleared on every path.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync

import java.util.concurrent.CancellationException

internal suspend fun saveSeriesMove(
    source: AccountCalendarOption?,
    target: AccountCalendarOption,
    mutationQueue: CalendarMutationQueue,
    original: CalendarEvent,
    eventDraftState: MutableState<CalendarEventDraft?>,
    calendarMutationRequestState: MutableIntState,
    eventSaveErrorState: MutableState<String>,
    savingEventState: MutableState<Boolean>
) {
    try {
        // A mismatch between the source and target accounts throws IllegalStateException, which
        // the generic catch below turns into an error message.
        check(source?.accountEmail == target.accountEmail)
        mutationQueue.enqueueSeriesMove(
            accountEmail = target.accountEmail,
            target = target.calendar,
            sourceId = original.calendarId,
            event = original
        )
        eventDraftState.value = null
        calendarMutationRequestState.intValue += 1
        scheduleCalendarMutationSync()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        eventSaveErrorState.value = safeUiError(error)
    } finally {
        savingEventState.value = false
    }
}
