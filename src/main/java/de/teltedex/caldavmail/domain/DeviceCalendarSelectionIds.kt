/*
 * Builds the selection ids of the device calendars, looking up the default device calendar gateway
 * anew on every call.
 */
package de.teltedex.caldavmail.domain

import java.util.LinkedHashSet

internal object DeviceCalendarSelectionIds : suspend () -> Set<String> {
    override suspend fun invoke(): Set<String> {
        val gateway = defaultDeviceCalendarGateway()
        // Without calendar permission no device calendars are selectable.
        if (!gateway.hasPermission()) {
            return emptySet()
        }
        // Each id joins "@device.local" with the calendar url; LinkedHashSet keeps the gateway's
        // order and keeps one copy of equal ids.
        return gateway.calendars().mapTo(LinkedHashSet<String>()) { calendar ->
            calendarSelectionId("@device.local", calendar.url)
        }
    }
}
