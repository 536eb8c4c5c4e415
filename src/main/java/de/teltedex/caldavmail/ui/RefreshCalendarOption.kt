/*
 * Refreshes the cached events of one calendar option for a time window and returns any failure as
 * a value instead of throwing it. Device calendars go to the event store's device refresh with a
 * loader that reads from the device gateway. Account calendars are matched to an account and
 * passed to the scheduled CalDAV refresh.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.refreshScheduledCalDavSource
import de.teltedex.caldavmail.domain.scheduledSyncDelayMillis

import java.util.concurrent.CancellationException

/**
 * Returns null on success or the caught exception, so a caller can refresh many options and
 * collect the errors. For device calendars, force skips the schedule check; for CalDAV calendars
 * it is passed on unchanged.
 */
private suspend fun refreshCalendarOption(
    option: AccountCalendarOption,
    force: Boolean,
    preferences: MailPreferences,
    eventStore: CalendarEventStore,
    from: Long,
    to: Long,
    accounts: List<AccountDraft>,
    calendarEventReader: AccountCalendarEventReader,
    deviceCalendarGateway: DeviceCalendarGateway
): Exception? {
    return try {
        // Calendars stored on the device carry this pseudo account address.
        if (option.accountEmail == "@device.local") {
            // Device calendars refresh only when forced or when the sync interval yields a
            // schedule. Events go to the cloud only for writable calendars the user syncs.
            if (force || scheduledSyncDelayMillis(preferences.calendarSyncIntervalMinutes) != null) {
                eventStore.refreshDeviceSource(
                    sourceId = option.id,
                    sourceName = option.calendar.displayName,
                    from = from,
                    to = to,
                    cloudEligible = option.calendar.isWritable && option.id in preferences.syncedDeviceCalendarIds,
                    load = { deviceCalendarGateway.load(option.calendar, from, to) }
                )
            }
        } else {
            // Account keys are compared case-insensitively. If no account matches, an
            // IllegalStateException is thrown, and the catch below returns it as the error.
            val account = accounts.firstOrNull { accountKey(it).equals(option.accountEmail, ignoreCase = true) }
                ?: error("Das Kalenderkonto wurde nicht gefunden.")
            refreshScheduledCalDavSource(
                eventStore,
                calendarEventReader,
                account,
                option.calendar,
                from,
                to,
                preferences,
                force
            )
        }
        null
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        error
    }
}
