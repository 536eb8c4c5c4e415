package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent

/** The mail a saved (not team) event sends its attendees, or null when the edit sends none. */
internal fun savedCalendarMailAction(
    edit: CalendarEventEdit,
    draft: CalendarEventDraft,
    saved: CalendarEvent,
    invitationAccount: AccountDraft?,
    noInvitationAccountText: String,
    messageSender: AccountMessageSender,
    calendarMailNotices: MutableState<Set<String>>,
): (suspend () -> Unit)? =
    if (!edit.sendInvitation && edit.updateNotification == CalendarUpdateNotification.NONE) {
        null
    } else {
        { sendEventChangeMail(edit, draft, saved, invitationAccount, noInvitationAccountText, messageSender, calendarMailNotices) }
    }
