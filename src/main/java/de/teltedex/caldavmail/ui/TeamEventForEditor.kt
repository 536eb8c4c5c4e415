package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.openedRecordEvent

/**
 * The series master an opened team occurrence belongs to, as the loaded feeds hold it now; null
 * when its calendar is no longer writable or the record is gone, which the save reports as a
 * conflict instead of writing over someone else's change.
 */
internal fun teamEventForEditor(
    writableTeamIds: Set<String>,
    teamRead: TeamCalendarReadState,
    occurrence: CalendarEvent,
): CalendarEvent? {
    val calendar = teamRead.calendars.firstOrNull { it.sourceId == occurrence.calendarId && it.sourceId in writableTeamIds }
        ?: return null
    val recordId = occurrence.teamSeriesRecordId ?: occurrence.resourceId
    val record = calendar.records.firstOrNull { it.id == recordId } ?: return null
    return calendar.openedRecordEvent(record, null, calendar.name, "")
}
