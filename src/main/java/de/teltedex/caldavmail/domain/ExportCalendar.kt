/*
 * Downloads a whole CalDAV calendar as iCalendar text on the IO dispatcher and wraps that text
 * with the event count the reader reports.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportCalendar(
    account: AccountDraft,
    calendar: CalendarCollection,
): CalendarFileExport = withContext(Dispatchers.IO) {
    val exported = CalDavEventReader().exportCalendar(
        account.toProtocolSettings(),
        calendar.url,
    )
    CalendarFileExport(
        icalendar = exported.icalendar(),
        eventCount = exported.eventCount(),
    )
}
