package de.teltedex.caldavmail.ui

import androidx.compose.runtime.ProduceStateScope
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.visibleDeviceCalendars
import java.util.concurrent.CancellationException

/**
 * Loads the local device-calendar candidates for the account screen. Only when
 * device calendars are included in the preferences and the calendar permission
 * is granted do the writable visible device calendars join the candidate list,
 * under a synthetic account email. Any failure other than cancellation yields
 * an empty list.
 */
internal class AccountDeviceCalendarsProducer(
    private val accountDeviceGateway: DeviceCalendarGateway,
    private val accounts: List<AccountDraft>,
) {
    suspend fun run(scope: ProduceStateScope<List<AccountCalendarOption>>) {
        // Cancellation is rethrown so the producer stops. Any other failure, including a
        // preferences load error, gives an empty list.
        scope.value = try {
            loadDeviceCalendarOptions()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            emptyList()
        }
    }

    internal suspend fun loadDeviceCalendarOptions(): List<AccountCalendarOption> {
        val prefs = defaultPreferencesStore().load()
        // Preferences are checked before the permission, and either one being off gives an empty
        // list.
        if (!prefs.includeDeviceCalendars) return emptyList()
        if (!accountDeviceGateway.hasPermission()) return emptyList()
        val direct = calendarOptions(accounts).map { it.accountEmail to it.calendar }
        val calendars = accountDeviceGateway.calendars()
        // Only writable calendars are offered, all under the one synthetic email "@device.local".
        return visibleDeviceCalendars(calendars, direct).filter { it.isWritable }
            .map { AccountCalendarOption("@device.local", it) }
    }
}
