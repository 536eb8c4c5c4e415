/*
 * Saves a device copy of an event once per copy uid and keeps the saved result in the caller's
 * map, so later calls return the cached event.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.DeviceCalendarGateway

suspend fun confirmDeviceCopy(
    confirmedDeviceCopies: MutableMap<String, CalendarEvent>,
    copy: CalendarEvent,
    deviceCalendarGateway: DeviceCalendarGateway,
    calendar: CalendarCollection,
    deviceEvent: CalendarEvent,
): CalendarEvent = confirmedDeviceCopies.getOrPut(copy.uid) {
    // This runs only when the map has no entry for copy.uid, and the gateway's returned event is
    // the one stored.
    deviceCalendarGateway.save(calendar, deviceEvent)
}
