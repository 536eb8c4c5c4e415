/*
 * Opens a whole recurring series from one of its occurrences. It finds the calendar option whose
 * id matches the event's calendarId, then the account whose key equals that option's account
 * email. It then reads the series master over CalDAV and opens it with SERIES scope. If any
 * ordinary exception occurs, it falls back to viewing the original occurrence and shows an error.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarRecurrenceScope
import de.teltedex.caldavmail.domain.accountKey

import java.util.concurrent.CancellationException

internal suspend fun openEventSeries(
    allOptions: List<AccountCalendarOption>,
    accounts: List<AccountDraft>,
    calendarEventReader: AccountCalendarEventReader,
    recurringEvent: CalendarEvent,
    openExistingEventWithScope: (CalendarEvent, CalendarRecurrenceScope) -> Unit,
    viewedEventDelegate: MutableState<CalendarEvent?>,
    loadErrorDelegate: MutableState<String?>,
) {
    runCatching {
        // checkNotNull throws IllegalStateException when nothing matches. That lands in onFailure,
        // the same as a failed read.
        val source = checkNotNull(allOptions.firstOrNull { option -> option.id == recurringEvent.calendarId })
        val account = checkNotNull(accounts.firstOrNull { account -> accountKey(account) == source.accountEmail })
        val master = readCalDavSeriesMaster(
            calendarEventReader,
            account,
            source.calendar,
            recurringEvent,
        )
        openExistingEventWithScope(master, CalendarRecurrenceScope.SERIES)
    }.onFailure { error ->
        // Only ordinary exceptions are reported; cancellation and errors propagate.
        if (error is CancellationException || error !is Exception) throw error
        // The fallback shows the tapped occurrence itself, not a master, alongside the error text.
        viewedEventDelegate.value = recurringEvent
        loadErrorDelegate.value = safeUiError(error)
    }
}
