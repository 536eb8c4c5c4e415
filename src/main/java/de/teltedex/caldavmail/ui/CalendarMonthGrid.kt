/*
 * Bundles a month's display label, year, weekday header labels and day cells.
 */
package de.teltedex.caldavmail.ui

internal data class CalendarMonthGrid(
    val label: String,
    val year: Int,
    val weekdayLabels: List<String>,
    val days: List<CalendarMonthDay>,
)
