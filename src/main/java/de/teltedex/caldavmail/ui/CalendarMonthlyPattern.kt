/*
 * Lists the four ways a monthly pattern can choose its day within a month.
 */
package de.teltedex.caldavmail.ui

internal enum class CalendarMonthlyPattern {
    DAY_OF_MONTH,
    NTH_WEEKDAY,
    LAST_WEEKDAY,
    LAST_DAY,
}
