/*
 * Holds a component's uid plus optional recurrence id, value type and time zone.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalComponent(
    val uid: String,
    val recurrenceId: String = "",
    val valueType: String = "",
    val timeZone: String = "",
)
