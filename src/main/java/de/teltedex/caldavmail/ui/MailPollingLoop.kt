/*
 * Requests a full mail refresh after every polling delay until the calling coroutine is cancelled.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MailRefreshKind
import de.teltedex.caldavmail.domain.MailRefreshRequests

import kotlinx.coroutines.delay

internal suspend fun pollMailRefresh(
    pollingDelay: Long,
    requests: MailRefreshRequests,
) {
    while (true) {
        delay(pollingDelay)
        requests.request(MailRefreshKind.FULL)
    }
}
