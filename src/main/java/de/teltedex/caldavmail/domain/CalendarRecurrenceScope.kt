/*
 * Two-value enum that separates the INSTANCE scope from the SERIES scope for calendar recurrences.
 */
package de.teltedex.caldavmail.domain

public enum class CalendarRecurrenceScope {
    INSTANCE,
    SERIES,
}
