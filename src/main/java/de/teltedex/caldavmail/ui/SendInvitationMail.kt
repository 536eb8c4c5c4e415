/*
 * Builds the invitation for a saved team calendar event from the team's invitation files in the
 * cloud. It then sends it through sendEventMail, together with the original event when one exists.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.forTeamInvitation

internal suspend fun saveEventInvitation(
    invitationAccount: AccountDraft?,
    cloudController: MorgaCloudController,
    option: AccountCalendarOption,
    base: CalendarEvent,
    recordId: String,
    edit: CalendarEventEdit,
    original: CalendarEvent?,
    noInvitationAccountText: String,
    messageSender: AccountMessageSender,
    calendarMailNotices: MutableState<Set<String>>
) {
        // A null invitation account throws IllegalArgumentException here, before any cloud call is
        // made.
        val account = requireNotNull(invitationAccount)
    // The team id is the option id without its team-calendar prefix; an id without the prefix
    // passes through unchanged.
    val teamId = option.id.removePrefix("team-calendar:")
    val saved = base
        .copy(resourceId = recordId)
        .forTeamInvitation()
    val sharedInvitation = cloudController.loadTeamCalendarInvitationFiles(teamId, saved)
    // When an invitation is to be sent, the sending account's own address is dropped from the
    // attendees, compared case-insensitively.
    val invitation = if (edit.sendInvitation) {
        sharedInvitation.copy(
            attendees = sharedInvitation.attendees.filterNot {
                it.equals(account.emailAddress, ignoreCase = true)
            }
        )
    } else {
        sharedInvitation
    }
    // The original event is converted with forTeamInvitation, the same way as the saved event,
    // before both are passed on.
    val savedOriginal = original?.forTeamInvitation()
    sendEventMail(
        noInvitationAccountText = noInvitationAccountText,
        messageSender = messageSender,
        calendarMailNotices = calendarMailNotices,
        edit = edit,
        originalEvent = savedOriginal,
        savedEvent = invitation,
        invitationAccount = account
    )
}
