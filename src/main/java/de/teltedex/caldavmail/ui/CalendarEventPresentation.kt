/*
 * Immutable value holding an event's day index, hour and display labels.
 */
package de.teltedex.caldavmail.ui

data class CalendarEventPresentation(
    val dayIndex: Int,
    val hour: Int,
    val startLabel: String,
    val periodLabel: String
)
