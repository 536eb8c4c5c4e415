/*
 * Delegates to the outbox's retryAfterReview, identifying the account by accountKey() rather than
 * the full draft.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.accountKey

internal suspend fun retryAfterReview(
    outbox: MailOutbox,
    id: String,
    account: AccountDraft,
) {
    outbox.retryAfterReview(id, account.accountKey())
}
