/*
 * Passes id and the whole account draft, not its key, to the outbox's completeSentCopy.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailOutbox

internal suspend fun completeSent(
    outbox: MailOutbox,
    id: String,
    account: AccountDraft,
) {
    outbox.completeSentCopy(id, account)
}
