package de.teltedex.caldavmail.domain

/**
 * Who shares a team calendar and with which role. rotationRequired is set after a member left, so
 * the owner renews the calendar key before new events are written.
 */
data class TeamCalendarSharing(
    val members: List<TeamCalendarMember>,
    val rotationRequired: Boolean,
    val sharedBuffers: CalendarShareTimeBuffers?,
    val sharedBufferRevision: Long,
)
