/*
 * Maps each desktop calendar view period to a range kind and count.
 */
package de.teltedex.caldavmail.ui

enum class DesktopCalendarPeriod(val kind: CalendarRangeKind, val amount: Int) {
    WEEK(CalendarRangeKind.DAYS, 7),
    TWO_WEEKS(CalendarRangeKind.DAYS, 14),
    MONTH(CalendarRangeKind.MONTH, 1),
    YEAR(CalendarRangeKind.YEAR, 1),
}
