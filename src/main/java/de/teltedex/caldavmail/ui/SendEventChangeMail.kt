/*
 * Sends the change mail for an edited calendar event through sendEventMail, using the draft's
 * original event and the stored result as the saved event, with delivery notices going into the
 * shared calendarMailNotices state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent

internal suspend fun sendEventChangeMail(
    edit: CalendarEventEdit,
    draft: CalendarEventDraft,
    saved: CalendarEvent,
    invitationAccount: AccountDraft?,
    noInvitationAccountText: String,
    messageSender: AccountMessageSender,
    calendarMailNotices: MutableState<Set<String>>
) {
        sendEventMail(
        noInvitationAccountText = noInvitationAccountText,
        messageSender = messageSender,
        calendarMailNotices = calendarMailNotices,
        edit = edit,
        originalEvent = draft.original,
        savedEvent = saved,
        invitationAccount = invitationAccount
    )
}
