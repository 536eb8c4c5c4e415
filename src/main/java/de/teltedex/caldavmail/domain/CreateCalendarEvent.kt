/*
 * Creates an event in a CalDAV calendar on the IO dispatcher and maps the writer's result to a
 * domain event tied to this account and calendar. Start, success and failure are each logged under
 * one operation name.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun create(
    account: AccountDraft,
    calendar: CalendarCollection,
    title: String,
    location: String,
    startEpochMillis: Long,
    endEpochMillis: Long,
): CalendarEvent = withContext(Dispatchers.IO) {
    val diagnostics = defaultDiagnosticService()
    val operation = "calendar.event.create"
    val detail = ""
    diagnostics.info("$operation.start", detail, true)
    try {
        val settings = account.toProtocolSettings()
        val event = CalDavEventWriter().create(
            settings,
            calendar.url,
            title,
            location,
            startEpochMillis,
            endEpochMillis,
        ).toDomain(calendarSelectionId(account.accountKey(), calendar.url), account.calendarParticipantAddress())
        diagnostics.info("$operation.success", detail, true)
        event
    } catch (error: Throwable) {
        // Any failure, cancellation included, is logged and then rethrown unchanged, so the caller
        // still sees the original exception.
        diagnostics.error(operation, error, detail)
        throw error
    }
}
