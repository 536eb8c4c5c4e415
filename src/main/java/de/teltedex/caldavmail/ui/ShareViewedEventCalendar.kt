/*
 * Shares an event as a calendar file. Its files are prepared, it is converted for sharing, it is
 * written as iCalendar text, and the UTF-8 bytes go to the caller's share callback.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.forCalendarSharing
import de.teltedex.caldavmail.domain.writeCalendarFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun shareViewedEventCalendar(
    event: CalendarEvent,
    controller: MorgaCloudController,
    shareCalendarFile: suspend (fileName: String, bytes: ByteArray) -> Unit,
) {
    val preparedEvent = prepareCalendarEventFiles(controller, event).forCalendarSharing()
    // The calendar text is serialized on Dispatchers.Default rather than the caller's dispatcher.
    val bytes = withContext(Dispatchers.Default) {
        writeCalendarFile(listOf(preparedEvent)).encodeToByteArray()
    }
    // A blank title falls back to the name MOrga.ics.
    shareCalendarFile("${event.title.ifBlank { "MOrga" }}.ics", bytes)
}
