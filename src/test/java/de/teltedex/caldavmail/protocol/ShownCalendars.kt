package de.teltedex.caldavmail.protocol

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarSelectionId
import de.teltedex.caldavmail.domain.defaultPreferencesStore

/**
 * Shows a saved account's calendars (their eyes on), as the calendar settings do for a connection
 * added there: the month reads the shown calendars only.
 */
internal suspend fun showCalendars(account: AccountDraft) {
    val store = defaultPreferencesStore()
    val ids = account.calendarCollections.map { calendarSelectionId(account.accountKey(), it.url) }
    store.save(store.load().let { it.copy(selectedCalendarIds = it.selectedCalendarIds + ids) })
}
