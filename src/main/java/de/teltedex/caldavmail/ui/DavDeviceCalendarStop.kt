/*
 * Stops one calendar binding with DELETE and with the deletion already confirmed, and reports
 * problems to the UI as message keys in failure.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarManagement
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceStopAction

internal suspend fun stopCalendarBinding(
    management: DavDeviceCalendarManagement,
    binding: DavDeviceBinding,
    containers: DavDeviceContainers,
    failure: MutableState<String?>,
) {
    if (!calendarPermission(containers)) {
        failure.value = "dav_device.permission"
        return
    }
    // A false result from stop is reported as the pending key; on success failure is left
    // untouched.
    if (!management.stop(binding.id, DavDeviceStopAction.DELETE, confirmedDeletion = true)) {
        failure.value = "dav_device.pending"
    }
}
