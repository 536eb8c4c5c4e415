package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.accountKey

/**
 * The review dialog's second choice for a mail whose SMTP outcome is unknown but whose MIME is
 * kept: count it as sent (the server most likely took it), so it leaves the queue without a
 * second delivery and its Sent copy can be stored.
 */
internal suspend fun rebuildMail(
    outbox: MailOutbox,
    id: String,
    account: AccountDraft,
) {
    outbox.confirmSentAfterReview(id, account.accountKey())
}
