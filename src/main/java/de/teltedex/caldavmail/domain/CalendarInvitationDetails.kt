/*
 * Carries the details of one calendar invitation: method, identity, times as epoch milliseconds,
 * recurrence and attendees.
 */
package de.teltedex.caldavmail.domain

data class CalendarInvitationDetails(
    val method: String,
    val uid: String,
    val sequence: Int,
    val summary: String,
    val description: String,
    val location: String,
    val organizer: String,
    val attendees: List<String>,
    val startEpochMillis: Long,
    val endEpochMillis: Long,
    val timeZoneId: String,
    val recurrenceRule: String,
    val recurrenceId: String,
    val periodLabel: String,
    val actionable: Boolean,
    val recurrenceTimeZoneId: String = "",
    val showAs: CalendarShowAs? = null,
    val rawCalendar: String = "",
    val allDay: Boolean = false
)
