/*
 * Pairs a document reference with its source members; toString prints no field values.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarOriginalGroup(
    val document: CalendarOriginalReference,
    val members: List<CalendarOriginalSourceMember>,
) {
    override fun toString(): String = "TeamCalendarOriginalGroup([redacted])"
}
