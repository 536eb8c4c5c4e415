/*
 * Pairs a remote reference with the source members listed under it.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalSourceGroup(
    val reference: CalendarOriginalRemoteReference,
    val members: List<CalendarOriginalSourceMember>,
)
