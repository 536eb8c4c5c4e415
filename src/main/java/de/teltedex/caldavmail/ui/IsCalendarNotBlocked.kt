package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.refreshBlockedCalendarSourceIds

// true, wenn der Kalender des Termins nicht durch ausstehende Aenderungen der Queue fuer das Nachladen gesperrt ist.
internal suspend fun isCalendarNotBlocked(
  alleTrm: CalendarEvent,
  mq: CalendarMutationQueue
): Boolean =
  alleTrm.calendarId !in refreshBlockedCalendarSourceIds(mq.pending())
