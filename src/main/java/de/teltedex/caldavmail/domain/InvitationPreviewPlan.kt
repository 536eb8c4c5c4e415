/*
 * Holds an event's occurrences and the window used to check them.
 */
package de.teltedex.caldavmail.domain

data class InvitationPreviewPlan(
    val event: CalendarEvent,
    val occurrences: List<CalendarEvent>,
    val from: Long,
    val to: Long,
    val series: Boolean,
    val limited: Boolean,
)
