package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.accountKey

/**
 * Stores a saved event where its calendar lives: the app's own calendars in the event store, a
 * device calendar through the device gateway (kept in the store too while that calendar is synced
 * to the cloud), and a CalDAV calendar in the mutation queue, whose worker uploads it once the
 * network allows; the queued copy is what the editor shows meanwhile.
 */
internal suspend fun persistCalendarEvent(
    deviceCalendarGateway: DeviceCalendarGateway,
    accounts: List<AccountDraft>,
    mutationQueue: CalendarMutationQueue,
    eventStore: CalendarEventStore,
    preferences: MailPreferences,
    option: AccountCalendarOption,
    event: CalendarEvent,
): CalendarEvent = when (option.accountEmail) {
    "@morga.local" -> eventStore.upsert(option.id, option.calendar.displayName, event.copy(origin = CalendarEventOrigin.MORGA_LOCAL), true)
    "@device.local" -> deviceCalendarGateway.save(option.calendar, event).let { saved ->
        if (option.id in preferences.syncedDeviceCalendarIds) {
            eventStore.upsert(option.id, option.calendar.displayName, saved, true)
        } else {
            saved
        }
    }
    else -> mutationQueue.enqueueSave(calendarOptionAccountKey(accounts, option), option.calendar, option.id, event)
}

/** The stored account an option's calendar belongs to; a removed account fails the change. */
internal fun calendarOptionAccountKey(accounts: List<AccountDraft>, option: AccountCalendarOption): String =
    accounts.firstOrNull { accountKey(it).equals(option.accountEmail, true) }?.let(::accountKey)
        ?: error("Das Kalenderkonto wurde nicht gefunden.")
