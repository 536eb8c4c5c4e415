/*
 * Not suspending: hands the id, the full account draft and the sender to the outbox's
 * sendInBackground.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.MailOutbox

internal fun sendQueued(
    outbox: MailOutbox,
    id: String,
    account: AccountDraft,
    sender: AccountMessageSender,
) {
    outbox.sendInBackground(id, account, sender)
}
