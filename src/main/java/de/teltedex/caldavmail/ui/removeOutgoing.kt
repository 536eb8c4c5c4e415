/*
 * Calls the outbox's remove with the id and the account reduced to its accountKey().
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.accountKey

internal suspend fun removeOutgoing(
    outbox: MailOutbox,
    id: String,
    account: AccountDraft,
) {
    outbox.remove(id, account.accountKey())
}
