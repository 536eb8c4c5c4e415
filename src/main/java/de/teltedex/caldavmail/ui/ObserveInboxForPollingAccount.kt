/*
 * Turns every inbox change emitted for the account into an inbox refresh request, suspending until
 * the change flow completes or the calling coroutine is cancelled.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailRefreshKind
import de.teltedex.caldavmail.domain.MailRefreshRequests
import de.teltedex.caldavmail.domain.observeInboxChanges

internal suspend fun observeInboxForPollingAccount(
    account: AccountDraft,
    refreshRequests: MailRefreshRequests,
) {
    observeInboxChanges(account).collect {
        refreshRequests.request(MailRefreshKind.INBOX)
    }
}
