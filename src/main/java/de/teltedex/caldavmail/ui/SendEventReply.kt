/*
 * Sends one prepared calendar reply through the default mail outbox for the given account, then
 * passes the delivery result to showCalendarMailDelivery, which updates the notice set in
 * calendarMailNotices.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.defaultMailOutbox
import de.teltedex.caldavmail.domain.sendPreparedCalendarMail

private suspend fun sendEventReply(
    reply: MailDraft,
    account: AccountDraft,
    messageSender: AccountMessageSender,
    calendarMailNotices: MutableState<Set<String>>
) {
    val delivery = defaultMailOutbox().sendPreparedCalendarMail(
        listOf(reply),
        account,
        messageSender
    )
    showCalendarMailDelivery(calendarMailNotices, delivery)
}
