package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences

/**
 * Removes an event the way [persistCalendarEvent] stores it: from the store, from the device
 * calendar, or as a queued CalDAV delete; the store forgets a CalDAV copy at once so it does not
 * show again before the upload.
 */
internal suspend fun removeCalendarEvent(
    deviceCalendarGateway: DeviceCalendarGateway,
    accounts: List<AccountDraft>,
    mutationQueue: CalendarMutationQueue,
    eventStore: CalendarEventStore,
    preferences: MailPreferences,
    option: AccountCalendarOption,
    event: CalendarEvent,
) {
    when (option.accountEmail) {
        "@morga.local" -> Unit
        "@device.local" -> deviceCalendarGateway.delete(option.calendar, event)
        else -> mutationQueue.enqueueDelete(calendarOptionAccountKey(accounts, option), option.calendar, option.id, event)
    }
    eventStore.delete(
        option.id,
        event,
        event.origin == CalendarEventOrigin.MORGA_LOCAL ||
            event.origin == CalendarEventOrigin.DEVICE_LOCAL && option.id in preferences.syncedDeviceCalendarIds,
    )
}
