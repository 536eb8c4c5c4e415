/*
 * Replaces a calendar file's content through the blocking importer on a writable calendar, checked
 * against the expected UID and version. The imported events are then mapped to domain events
 * scoped to this account's selection id for the calendar URL.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavMailFileImporter
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun replaceCalendarFile(
    calendar: CalendarCollection,
    account: AccountDraft,
    text: String,
    expectedUid: String,
    expectedVersion: String,
): CalendarFileImportResult {
    // Read-only calendars fail here with IllegalArgumentException, before the importer is called.
    require(calendar.isWritable)
    val coroutineContext = currentCoroutineContext()
    val imported = try {
        // Cancellation check handed to the blocking importer.
        CalDavMailFileImporter().replaceFile(
            account.toProtocolSettings(),
            calendar.url,
            text,
            expectedUid,
            expectedVersion,
        ) { coroutineContext.ensureActive() }
    } catch (e: CalDavMailFileImporter.ImportChangedException) {
        // The importer's change signal becomes the domain exception, and other importer exceptions
        // propagate unchanged.
        throw CalendarMailImportChanged()
    }
    return CalendarFileImportResult(
        imported.imported(),
        imported.events().map { event ->
            event.toDomain(
                accountKey(account).calendarSelectionId(calendar.url),
                account.calendarParticipantAddress(),
            )
        },
        imported.existingVersion(),
    )
}
