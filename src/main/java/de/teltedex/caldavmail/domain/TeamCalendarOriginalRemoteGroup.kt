/*
 * Pairs a team original reference with its source members; toString prints no field values.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarOriginalRemoteGroup(
    val reference: TeamCalendarOriginalReference,
    val members: List<CalendarOriginalSourceMember>,
) {
    override fun toString(): String = "TeamCalendarOriginalRemoteGroup([redacted])"
}
