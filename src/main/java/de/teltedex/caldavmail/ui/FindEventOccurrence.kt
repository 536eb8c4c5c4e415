package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent

// Liest das aktuelle Vorkommen des Termins aus dem Kalender des Kontos.
internal suspend fun findEventOccurrence(
  gateway: AccountCalendarEventReader,
  konto: AccountDraft,
  kalenderOpt: AccountCalendarOption,
  alleTrm: CalendarEvent,
): CalendarEvent? =
  gateway.findOccurrence(konto, kalenderOpt.calendar, alleTrm)
