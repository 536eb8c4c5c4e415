/*
 * Runs a manual sync for one account through the default calendar mail monitor and writes each
 * updated account back into the shared account list, matching by account key. Failures other than
 * cancellation become a diagnostic warning instead of propagating to the caller.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultCalendarMailMonitor

import java.util.concurrent.CancellationException

internal suspend fun refreshMailboxSync(
    account: AccountDraft,
    diagnosticService: DiagnosticService,
    accountsState: MutableState<List<AccountDraft>>,
    mailPreferencesState: MutableState<MailPreferences>
) {
    try {
        // The monitor gets a snapshot of the full list, but the callback rereads accountsState so
        // each replacement maps over the latest list rather than that snapshot.
        defaultCalendarMailMonitor().synchronize(
            accounts = accountsState.value,
            preferences = mailPreferencesState.value,
            accountKey = account.accountKey(),
            onAccountUpdated = { updated ->
                // Replace the synchronized account in the current account list.
                accountsState.value = accountsState.value.map { existing ->
                    if (existing.accountKey() == account.accountKey()) updated else existing
                }
            }
        )
    } catch (exception: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the generic catch below and
        // reported as a failed sync.
        throw exception
    } catch (exception: Exception) {
        diagnosticService.warning(
            code = "calendar.mail.manual_sync_failed",
            detail = exception.safeUiError()
        )
    }
}
