/*
 * Asks the gateway to make a calendar visible. On success, both state lists mark it visible.
 * Otherwise a localized failure message is set.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DeviceCalendarGateway

private suspend fun ensureDeviceCalendarVisible(
    gateway: DeviceCalendarGateway,
    collection: CalendarCollection,
    i18n: MorgaI18n,
    deviceCalendars: MutableState<List<CalendarCollection>>,
    availableCalendars: MutableState<List<AccountCalendarOption>>,
    status: MutableState<String>
) {
    val visible = gateway.setVisible(collection, true)
    if (visible) {
        // Entries are matched by URL. Assigning a new list instead of mutating the old one lets
        // observers see the change.
        deviceCalendars.value = deviceCalendars.value.map { current ->
            if (current.url == collection.url) current.copy(isVisible = true) else current
        }
        availableCalendars.value = availableCalendars.value.map { option ->
            if (option.accountEmail == "@device.local" && option.calendar.url == collection.url) {
                option.copy(calendar = option.calendar.copy(isVisible = true))
            } else {
                option
            }
        }
    } else {
        status.value = i18n.text("settings.calendar_visibility_failed")
    }
}
