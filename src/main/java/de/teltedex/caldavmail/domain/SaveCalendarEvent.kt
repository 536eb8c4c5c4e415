/*
 * Saves one event to a calendar over CalDAV and returns the saved event mapped back to the domain
 * model. Start, success and failure are each recorded through the diagnostics service.
 */
package de.teltedex.caldavmail.domain

internal suspend fun saveCalendarEvent(
    event: CalendarEvent,
    account: AccountDraft,
    calendar: CalendarCollection,
): CalendarEvent {
    val diagnostics = defaultDiagnosticService()
    // Only whether the event already carries a UID is logged, never the event's content.
    val details = "existing=${event.uid.isNotBlank()}"
    diagnostics.info("calendar.event.save.start", details, true)
    return runCatching {
        saveCalDavCalendarEvent(account.toProtocolSettings(), calendar.url, event).let { info ->
            info.toDomain(
                accountKey(account).calendarSelectionId(calendar.url),
                account.calendarParticipantAddress(),
            )
        }.also {
            diagnostics.info("calendar.event.save.success", details, true)
        }
    }.onFailure {
        // The failure is logged, then getOrThrow rethrows the original exception to the caller.
        diagnostics.error("calendar.event.save", it, details)
    }.getOrThrow()
}
