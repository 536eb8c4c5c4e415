/*
 * Holds one cell of a month grid; inCurrentMonth flags cells outside the displayed month.
 */
package de.teltedex.caldavmail.ui

internal data class CalendarMonthDay(
    val date: String,
    val dayOfMonth: Int,
    val inCurrentMonth: Boolean,
    val kind: CalendarDayKind,
)
