package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.accountKey

/**
 * The iTIP mail a saved event sends from [invitationAccount]: a new event invites its attendees;
 * an edit sends the update to all attendees (ALL) or only to those it added (CHANGED, and an
 * invitation asked for without an update), and attendees it removed get a cancellation with the
 * edit's comment. The account then shows a mail notice.
 */
internal suspend fun sendEventMail(
    noInvitationAccountText: String,
    messageSender: AccountMessageSender,
    calendarMailNotices: MutableState<Set<String>>,
    edit: CalendarEventEdit,
    originalEvent: CalendarEvent?,
    savedEvent: CalendarEvent,
    invitationAccount: AccountDraft?,
) {
    val account = invitationAccount ?: error(noInvitationAccountText)
    fun List<String>.without(other: List<String>) = filterNot { address -> other.any { it.equals(address, ignoreCase = true) } }
    if (originalEvent == null) {
        if (edit.sendInvitation && savedEvent.attendees.isNotEmpty()) messageSender.sendCalendarInvitation(account, savedEvent)
    } else {
        val added = savedEvent.attendees.without(originalEvent.attendees)
        val recipients = when (edit.updateNotification) {
            CalendarUpdateNotification.ALL -> savedEvent.attendees
            CalendarUpdateNotification.CHANGED -> added
            CalendarUpdateNotification.NONE -> if (edit.sendInvitation) added else emptyList()
        }
        if (recipients.isNotEmpty()) messageSender.sendCalendarUpdate(account, savedEvent, recipients)
        val removed = originalEvent.attendees.without(savedEvent.attendees)
        if (removed.isNotEmpty() && edit.updateNotification != CalendarUpdateNotification.NONE) {
            messageSender.sendCalendarCancellation(account, originalEvent, removed, edit.notificationComment)
        }
    }
    calendarMailNotices.value = calendarMailNotices.value + accountKey(account)
}
