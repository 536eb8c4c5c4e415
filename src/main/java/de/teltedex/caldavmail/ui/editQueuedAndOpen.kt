/*
 * Calls the outbox's editQueued by account key, then passes the caller's draft to onEdit.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.OutgoingMail
import de.teltedex.caldavmail.domain.accountKey

internal suspend fun editQueuedAndOpen(
    outbox: MailOutbox,
    id: String,
    account: AccountDraft,
    current: OutgoingMail,
    onEdit: (MailDraft) -> Unit,
) {
    outbox.editQueued(id, account.accountKey())
    // Uses the caller's snapshot; reached only if editQueued did not throw.
    onEdit(current.draft)
}
