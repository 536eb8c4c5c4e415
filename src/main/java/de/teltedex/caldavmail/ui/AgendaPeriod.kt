package de.teltedex.caldavmail.ui

/**
 * The calendar period a calendar view spans: one to fourteen days.
 */
enum class AgendaPeriod(val days: Int) {
    /**
     * days sets both the window length and the span passed to calendarCellStart.
     */
    TODAY(1), TWO_DAYS(2), THREE_DAYS(3), FOUR_DAYS(4), FIVE_DAYS(5),
    ONE_WEEK(7), TWO_WEEKS(14);

    /** This period's window starting at [today]'s cell. */
    fun window(today: CalendarWindow): CalendarWindow =
        today.copy(toEpochMillis = calendarCellStart(today, days, 0), dayCount = days)
}
