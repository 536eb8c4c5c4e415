package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.MorgaCloudController

/** The invitation or update mail of a saved team event, sent under the team invitation uid. */
internal fun teamCalendarMailAction(
    invitationAccount: AccountDraft?,
    cloudController: MorgaCloudController,
    option: AccountCalendarOption,
    base: CalendarEvent,
    recordId: String,
    edit: CalendarEventEdit,
    original: CalendarEvent?,
    noInvitationAccountText: String,
    messageSender: AccountMessageSender,
    calendarMailNotices: MutableState<Set<String>>,
): suspend () -> Unit = {
    saveEventInvitation(invitationAccount, cloudController, option, base, recordId, edit, original, noInvitationAccountText, messageSender, calendarMailNotices)
}
