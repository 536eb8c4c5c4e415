/*
 * Turns the device-calendar setting on or off and asks for permission only when enabling it.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DeviceCalendarGateway

internal suspend fun requestDeviceCalendarAccess(
    requested: Boolean,
    gateway: DeviceCalendarGateway,
    i18n: MorgaI18n,
    saveCalendarPreferences: () -> Unit,
    status: MutableState<String>,
    includeDeviceCalendars: MutableState<Boolean>
) {
    // A denial returns early and leaves the flag and saved preferences unchanged. Disabling never
    // prompts.
    if (requested && !gateway.requestPermission()) {
        status.value = i18n.text("settings.calendar_permission_denied")
        return
    }
    includeDeviceCalendars.value = requested
    saveCalendarPreferences()
}
