/*
 * Runs calendar discovery for an account being edited and writes the results into Compose state
 * only if the form still shows that account. The account key is compared ignoring case and the
 * calendar URL exactly, so results for a changed URL are dropped. Errors go to the status text,
 * and the busy flag is cleared in finally, again only for the same account.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountCalendarDiscovery
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.accountKey

private suspend fun discoverCalendarsForAccountForm(
    account: AccountDraft,
    discovery: AccountCalendarDiscovery,
    editingAccountEmail: MutableState<String?>,
    calendarUrl: MutableState<String>,
    calendarCollections: MutableState<List<CalendarCollection>>,
    defaultInvitationCalendarUrl: MutableState<String>,
    mailboxStatus: MutableState<String>,
    discoveringCalendars: MutableState<Boolean>,
    i18n: MorgaI18n,
) {
    try {
        val discovered = discovery.discover(account)
        if (
            editingAccountEmail.value.equals(account.accountKey(), ignoreCase = true) &&
            calendarUrl.value == account.calendarUrl
        ) {
            calendarCollections.value = discovered
            // Keeps the current default while it is among the discovered URLs; otherwise takes the
            // first one, or an empty string when nothing was found.
            if (defaultInvitationCalendarUrl.value !in discovered.map { it.url }) {
                defaultInvitationCalendarUrl.value = discovered.firstOrNull()?.url.orEmpty()
            }
            mailboxStatus.value = if (discovered.isEmpty()) {
                i18n.text("account.no_calendars_found")
            } else {
                i18n.text("account.calendars_found", mapOf("count" to discovered.size))
            }
        }
    } catch (error: Exception) {
        if (editingAccountEmail.value.equals(account.accountKey(), ignoreCase = true)) {
            mailboxStatus.value = safeUiError(error)
        }
    } finally {
        if (editingAccountEmail.value.equals(account.accountKey(), ignoreCase = true)) {
            discoveringCalendars.value = false
        }
    }
}
