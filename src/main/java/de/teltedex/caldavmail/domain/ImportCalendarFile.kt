/*
 * Imports iCalendar text into a writable CalDAV calendar on the IO dispatcher and maps the
 * imported events to domain events for that account and calendar.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavMailFileImporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

suspend fun importCalendarFile(
    calendar: CalendarCollection,
    account: AccountDraft,
    text: String,
    expectedUid: String?,
): CalendarFileImportResult = withContext(Dispatchers.IO) {
    // Throws IllegalArgumentException for a read-only calendar before any request is made.
    require(calendar.isWritable)
    // ensureActive is passed to the importer as a callback. Calling it throws
    // CancellationException once this coroutine has been cancelled.
    val result = CalDavMailFileImporter().importFile(
        account.toProtocolSettings(),
        calendar.url,
        text,
        expectedUid,
        coroutineContext::ensureActive,
    )
    CalendarFileImportResult(
        imported = result.imported(),
        events = result.events().map {
            it.toDomain(
                calendarId = calendarSelectionId(account.accountKey(), calendar.url),
                participantEmail = account.calendarParticipantAddress(),
            )
        },
        existingVersion = result.existingVersion(),
    )
}
