/*
 * Holds one participant's invitation answer with its attendee id and native status.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarParticipationEdit(
    val participant: String,
    val answer: InvitationAnswer,
    val attendeeId: Long,
    val nativeStatus: String,
)
