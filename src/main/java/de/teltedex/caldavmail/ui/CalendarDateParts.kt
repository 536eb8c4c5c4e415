/*
 * Holds one calendar date as separate integer day, month and year values.
 */
package de.teltedex.caldavmail.ui

private data class CalendarDateParts(
    val day: Int,
    val month: Int,
    val year: Int,
)
