package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

/**
 * A team event may be changed or removed only in a calendar the user may write, while the loaded
 * feed still holds its record: a record someone else removed is not written over.
 */
internal fun canEditTeamEvent(writableTeamIds: Set<String>, teamRead: TeamCalendarReadState, event: CalendarEvent): Boolean =
    event.calendarId in writableTeamIds && teamRead.calendars.any { calendar ->
        calendar.sourceId == event.calendarId && calendar.canWrite && calendar.records.any { it.id == event.resourceId }
    }
