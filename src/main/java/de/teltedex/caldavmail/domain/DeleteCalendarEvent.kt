/*
 * Deletes an event's server resource on the IO dispatcher, using its stored etag, and logs start,
 * success and any failure.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun delete(
    event: CalendarEvent,
    account: AccountDraft,
): Unit = withContext(Dispatchers.IO) {
    val diagnostics = defaultDiagnosticService()
    // The log detail carries only whether the event has a non-blank organizer.
    val detail = "external=${event.organizer.isNotBlank()}"
    val operation = "calendar.event.delete"
    diagnostics.info("$operation.start", detail, true)
    try {
        CalDavEventWriter().delete(
            account.toProtocolSettings(),
            event.resourceId,
            event.etag,
        )
        diagnostics.info("$operation.success", detail, true)
    } catch (error: Throwable) {
        // The error is logged and rethrown, so the caller still sees the failure.
        diagnostics.error(operation, error, detail)
        throw error
    }
}
