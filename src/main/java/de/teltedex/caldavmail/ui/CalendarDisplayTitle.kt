package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

/** A card's title; an event without one (a team calendar's busy block) reads as busy. */
internal fun calendarDisplayTitle(event: CalendarEvent, i18n: MorgaI18n): String =
    event.title.ifBlank { i18n.text("team_calendar.busy_block") }
