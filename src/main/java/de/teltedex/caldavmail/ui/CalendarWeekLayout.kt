package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

// Wochen-Layout: Balken, Termine je Tag und ausgeblendete Termine je Tag
data class CalendarWeekLayout(
    val bars: List<CalendarWeekBar>,
    val eventsByDay: List<List<CalendarEvent>>,
    val hiddenByDay: List<Int>,
)
