package de.teltedex.caldavmail.ui

/** Precomputed all-day bars and timed cards, grouped by day key, for the canvas grid. */
data class CalendarCanvasLayout(
    val bars: List<CalendarAllDayEventLayout>,
    val timed: Map<Int, List<CalendarCanvasTimedCard>>,
)
