/*
 * Recurrence frequencies, each with a ruleValue string identical to its constant name.
 */
package de.teltedex.caldavmail.ui

internal enum class CalendarRecurrenceFrequency(val ruleValue: String) {
    DAILY("DAILY"),
    WEEKLY("WEEKLY"),
    MONTHLY("MONTHLY"),
    YEARLY("YEARLY"),
}
