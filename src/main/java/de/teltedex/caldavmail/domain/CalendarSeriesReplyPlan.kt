/*
 * Holds the occurrences of a reply to a series and whether it needs an end date.
 */
package de.teltedex.caldavmail.domain

data class CalendarSeriesReplyPlan(
    val needsEndDate: Boolean,
    val occurrences: List<CalendarEvent>
)
