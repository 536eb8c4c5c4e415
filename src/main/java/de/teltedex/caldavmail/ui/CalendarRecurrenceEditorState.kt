/*
 * Immutable bundle of recurrence editor fields; every property is a val, so an edit produces a
 * copy.
 */
package de.teltedex.caldavmail.ui

internal data class CalendarRecurrenceEditorState(
    val frequency: CalendarRecurrenceFrequency,
    val interval: Int,
    val weekdays: Set<String>,
    val monthlyPattern: CalendarMonthlyPattern,
    val end: CalendarRecurrenceEnd,
    val untilDate: String,
    val count: Int,
)
