/*
 * Loads a collection's events through the reader's publication variant and maps them like the
 * regular loader, without any diagnostics.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventReader

internal suspend fun loadCalendarEventsForPublication(
    draft: AccountDraft,
    collection: CalendarCollection,
    from: Long,
    to: Long,
): List<CalendarEvent> {
    val calendarId = calendarSelectionId(accountKey(draft), collection.url)
    return CalDavEventReader()
        .loadForPublication(draft.toProtocolSettings(), collection.url, from, to)
        .map { it.toDomain(calendarId, draft.calendarParticipantAddress()) }
}
