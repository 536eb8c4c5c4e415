/*
 * Identifies a grid cell by day index and optional hour.
 */
package de.teltedex.caldavmail.ui

internal data class CalendarGridSlot(
    val dayIndex: Int,
    val hour: Int?
)
