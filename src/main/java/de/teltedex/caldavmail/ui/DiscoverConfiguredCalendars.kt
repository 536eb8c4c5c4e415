/*
 * Runs calendar discovery for one account and pairs the account with the outcome. Ordinary
 * exceptions become a failed Result, while cancellation is rethrown.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarDiscovery
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection

import java.util.concurrent.CancellationException

private suspend fun discoverConfiguredCalendars(
    account: AccountDraft,
    discovery: AccountCalendarDiscovery
): Pair<AccountDraft, Result<List<CalendarCollection>?>> {
    val result: Result<List<CalendarCollection>?> = try {
        // A null list from discovery stays a successful null, which is distinct from a failure.
        Result.success(discovery.discover(account))
    } catch (cancelled: CancellationException) {
        // Cancellation must propagate instead of being recorded as a failure.
        throw cancelled
    } catch (failure: Exception) {
        Result.failure(failure)
    }
    // Returning the input account lets the caller tell which account each result belongs to.
    return account to result
}
