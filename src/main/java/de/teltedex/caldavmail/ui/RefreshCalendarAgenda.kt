package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import java.util.concurrent.CancellationException

/**
 * Reads the window of each CalDAV calendar among [ids] from its server into the store, where the
 * agenda reads it. False when any calendar could not be read; the others are stored regardless.
 * [force] asks for a read even when the calendar was read recently: this refresh always reads.
 */
internal suspend fun refreshCalendarAgenda(
    accounts: List<AccountDraft>,
    reader: AccountCalendarEventReader,
    preferences: MailPreferences,
    ids: Set<String>,
    window: CalendarWindow,
    force: Boolean,
): Boolean {
    val store = defaultCalendarEventStore()
    var complete = true
    calendarOptions(accounts).filter { it.id in ids }.forEach { option ->
        val account = accounts.first { option.accountEmail == de.teltedex.caldavmail.domain.accountKey(it) }
        try {
            store.refreshCalDavSource(option.id, option.calendar.displayName, window.fromEpochMillis, window.toEpochMillis) {
                reader.load(account, option.calendar, window.fromEpochMillis, window.toEpochMillis)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            complete = false
        }
    }
    return complete
}
