package de.teltedex.caldavmail.domain

/** One collection's vote on an invitation. */
data class DavCalendarReplyPart(val calendar: String, val answer: InvitationAnswer)
