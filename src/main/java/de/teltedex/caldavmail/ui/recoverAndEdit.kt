/*
 * Passes the draft returned by recoverMissingDraftForEditing straight to onEdit; a throw from that
 * call skips onEdit.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.accountKey

internal suspend fun recoverAndEdit(
    outbox: MailOutbox,
    id: String,
    account: AccountDraft,
    onEdit: (MailDraft) -> Unit,
) {
    onEdit(outbox.recoverMissingDraftForEditing(id, account.accountKey()))
}
