/*
 * Removes a device's local calendar link once calendar permission is held or newly granted, and
 * reports the outcome through the caller's state holders. A denial, a pending result and any
 * thrown exception each set their own error key, and busyState is cleared on every path.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DavDeviceCalendarLocalLink
import de.teltedex.caldavmail.domain.DavDeviceCalendarManagement
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

import java.util.concurrent.CancellationException

internal suspend fun removeDavDeviceLocalCalendarLink(
    containers: DavDeviceContainers,
    bindings: EncryptedDavDeviceBindings,
    device: String,
    verified: DavDeviceCalendarLocalLink.Verified,
    onRemoved: () -> Unit,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    try {
        // The request runs only when permission is not already held, because the ||
        // short-circuits.
        val permitted = containers.hasPermission(DavDeviceKind.CALENDAR) ||
            containers.requestPermission(DavDeviceKind.CALENDAR)
        if (!permitted) {
            errorState.value = "dav_device.permission"
        } else {
            val management = DavDeviceCalendarManagement(bindings, device, containers)
            val removed = management.stop(
                verified.binding.id,
                DavDeviceStopAction.DELETE,
                true
            )
            // A false result from stop is reported with the pending key rather than the failure
            // key.
            if (removed) onRemoved() else errorState.value = "dav_device.pending"
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        errorState.value = "dav_device.failure"
    } finally {
        busyState.value = false
    }
}
