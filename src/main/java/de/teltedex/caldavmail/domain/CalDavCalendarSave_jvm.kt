/*
 * Converts a domain calendar event into a protocol payload and hands it to the CalDAV writer,
 * which stores it under the given calendar URL.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventWriter
import de.teltedex.caldavmail.protocol.CalendarEventInfo
import de.teltedex.caldavmail.protocol.CalendarEventPayload
import de.teltedex.caldavmail.protocol.ConnectionSettings

/** Stores an event as one CalDAV object in the given calendar. */
internal fun saveCalDavCalendarEvent(
    settings: ConnectionSettings,
    calendarUrl: String,
    event: CalendarEvent,
): CalendarEventInfo {
    // The payload is built from the account's email address and the UID returned by
    // calendarBaseUid.
    val payload: CalendarEventPayload = event.toProtocolPayload(settings.emailAddress, calendarBaseUid(event))
    // A missing recurrenceId is passed as an empty string, so the writer always gets a non-null
    // value.
    return CalDavEventWriter().save(
        settings,
        calendarUrl,
        payload,
        event.recurrenceId ?: "",
    )
}
