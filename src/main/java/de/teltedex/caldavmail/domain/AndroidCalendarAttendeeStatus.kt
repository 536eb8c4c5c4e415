package de.teltedex.caldavmail.domain

import android.provider.CalendarContract

/**
 * The provider's attendee status for an answer, so a reply written to the device reads back the
 * same through [androidCalendarInvitationAnswer].
 */
fun androidCalendarAttendeeStatus(answer: InvitationAnswer): Int = when (answer) {
    InvitationAnswer.ACCEPTED -> CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED
    InvitationAnswer.TENTATIVE -> CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE
    InvitationAnswer.DECLINED -> CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED
}

/**
 * No answer yet (none, invited) is null.
 */
fun androidCalendarInvitationAnswer(status: Int): InvitationAnswer? = when (status) {
    CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED -> InvitationAnswer.ACCEPTED
    CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE -> InvitationAnswer.TENTATIVE
    CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED -> InvitationAnswer.DECLINED
    else -> null
}
