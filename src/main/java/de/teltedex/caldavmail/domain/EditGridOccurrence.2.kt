/*
 * Saves one occurrence of a recurring event on the IO dispatcher and returns the expected event
 * updated from the save.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun editGridOccurrence(
    account: AccountDraft,
    expected: CalendarEvent,
    proposal: CalendarEvent?,
): CalendarEvent = withContext(Dispatchers.IO) {
    // requireNotNull throws IllegalArgumentException before any request when the expected event
    // has no recurrence id. With a null proposal, the writer gets null for the new start and end.
    val saved = CalDavEventWriter().editOccurrence(
        account.toProtocolSettings(),
        expected.resourceId,
        expected.etag,
        expected.calendarBaseUid(),
        requireNotNull(expected.recurrenceId),
        expected.timeZoneId,
        expected.startEpochMillis,
        expected.endEpochMillis,
        proposal?.startEpochMillis,
        proposal?.endEpochMillis,
    )
    // Times come from the proposal when there is one; everything else stays from the expected event.
    val base = proposal ?: expected
    // The returned copy drops the recurrence rule and takes its sequence and etag from the save.
    expected.copy(
        startEpochMillis = base.startEpochMillis,
        endEpochMillis = base.endEpochMillis,
        sequence = saved.sequence(),
        recurrenceRule = null,
        etag = saved.etag(),
    )
}
