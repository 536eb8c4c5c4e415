/*
 * Loads one CalDAV collection's events between two epoch-millisecond bounds and maps each to a
 * domain event. Each event is tagged with a calendar id built from the account key and collection
 * URL. Start, loaded count, success and error are recorded as diagnostics.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventReader

/**
 * Liest einen Datumsbereich einer einzelnen CalDAV-Collection.
 */
internal suspend fun loadCalendarEvents(
    draft: AccountDraft,
    collection: CalendarCollection,
    fromEpochMillis: Long,
    toEpochMillis: Long,
): List<CalendarEvent> {
    val diagnostics = defaultDiagnosticService()
    val operationId = "calendar.events.load"
    diagnostics.info("$operationId.start", "", true)
    return try {
        val calendarId = calendarSelectionId(accountKey(draft), collection.url)
        CalDavEventReader()
            .load(
                draft.toProtocolSettings(),
                collection.url,
                fromEpochMillis,
                toEpochMillis,
            )
            .map { it.toDomain(calendarId, draft.calendarParticipantAddress()) }
            .also {
                // The display name is cut to 80 characters for this log line.
                defaultDiagnosticService().info(
                    "calendar.events.loaded",
                    "calendar=${collection.displayName.take(80)} count=${it.size}",
                )
            }
            .also { diagnostics.info("$operationId.success", "", true) }
    } catch (error: Throwable) {
        // Failures are logged under the operation id and rethrown unchanged, so callers still see
        // the original exception.
        diagnostics.error(operationId, error, "")
        throw error
    }
}
