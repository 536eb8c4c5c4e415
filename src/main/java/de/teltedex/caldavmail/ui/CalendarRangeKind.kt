/*
 * Four range kinds, with no data or behavior of their own.
 */
package de.teltedex.caldavmail.ui

enum class CalendarRangeKind {
    DAYS,
    MONTH,
    WEEKS,
    YEAR,
}
