/*
 * Carries an epoch-millisecond time range with its label, week number and day count.
 */
package de.teltedex.caldavmail.ui

data class CalendarWindow(
    val fromEpochMillis: Long,
    val toEpochMillis: Long,
    val rangeLabel: String,
    val weekNumber: Int,
    val dayCount: Int,
)
