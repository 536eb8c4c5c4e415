package de.teltedex.caldavmail.ui

import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Reloads device calendars after a short delay and installs the fresh list. When
 * the permission is missing or the reload fails, the calendars list is left untouched.
 */
internal suspend fun davDeviceCalendarListRefresh(
    gateway: DeviceCalendarGateway,
    refresh: State<suspend (List<CalendarCollection>) -> Unit>,
) {
    // Reading the State here uses the latest lambda rather than the one captured at launch.
    delay(150)
    try {
        if (gateway.hasPermission()) refresh.value(gateway.calendars())
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation propagates instead of being swallowed by the catch below.
        throw cancelled
    } catch (_: Exception) {
        // A failed reload keeps the current list.
    }
}
