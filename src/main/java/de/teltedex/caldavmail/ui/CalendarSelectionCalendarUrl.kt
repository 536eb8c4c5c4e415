package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore

/**
 * The calendar URL of a selection id (after the unit separator); null for ids that name no stored
 * calendar (team calendars, contact dates), whose events come from elsewhere.
 */
internal fun calendarSelectionCalendarUrl(id: String): String? = id.substringAfter('\u001f', "").ifEmpty { null }

/** The stored events of the calendar with this URL, deleted ones left out. */
internal suspend fun CalendarEventStore.events(url: String): List<CalendarEvent> =
    snapshot().records.filter { !it.deleted && calendarSelectionCalendarUrl(it.sourceId) == url }.map { it.event }
