/*
 * Looks up one occurrence of an event on the server, on the IO dispatcher, and maps it to a domain
 * event in the same calendar. It returns null when the reader finds none.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun findOccurrence(
    account: AccountDraft,
    calendar: CalendarCollection,
    event: CalendarEvent,
): CalendarEvent? = withContext(Dispatchers.IO) {
    CalDavEventReader()
        .findOccurrence(
            account.toProtocolSettings(),
            calendar.url,
            event.calendarBaseUid(),
            event.recurrenceId.orEmpty(),
            event.timeZoneId,
        )
        ?.toDomain(event.calendarId, account.calendarParticipantAddress())
}
