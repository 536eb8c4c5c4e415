package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DavDeviceCalendarLocalLink
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.resolveDavDeviceCalendarLocalLink
import java.util.concurrent.CancellationException

/**
 * Resolves the local link for a device calendar: asks for the calendar permission
 * when not granted yet, reports a permission error when the user declines, otherwise
 * resolves the link from the device's stored bindings. The busy flag is cleared
 * once done.
 */
internal suspend fun linkDavDeviceCalendar(
    containers: DavDeviceContainers,
    collection: CalendarCollection,
    accounts: List<AccountDraft>,
    bindings: EncryptedDavDeviceBindings,
    device: String,
    error: MutableState<String?>,
    link: MutableState<DavDeviceCalendarLocalLink?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The request runs only when the permission is missing; declining it ends here without
        // touching link.
        if (!containers.hasPermission(DavDeviceKind.CALENDAR) &&
            !containers.requestPermission(DavDeviceKind.CALENDAR)
        ) {
            error.value = "dav_device.permission"
            return
        }
        // Link is assigned only on success; any failure leaves the previous value in place.
        link.value = resolveDavDeviceCalendarLocalLink(
            calendar = collection,
            accounts = accounts,
            bindings = bindings.list(device),
            containers = containers,
        )
    } catch (cause: Exception) {
        // Rethrown so a cancelled attempt is not reported as a failure.
        if (cause is CancellationException) throw cause
        error.value = "dav_device.failure"
    } finally {
        // Runs on every path, including the permission return and cancellation, so busy never
        // stays set.
        busy.value = false
    }
}
