/*
 * Three ways a recurrence can end; the enum holds no data.
 */
package de.teltedex.caldavmail.ui

internal enum class CalendarRecurrenceEnd {
    FOREVER,
    UNTIL,
    COUNT,
}
