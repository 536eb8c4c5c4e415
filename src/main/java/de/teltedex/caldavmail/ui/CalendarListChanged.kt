package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DeviceCalendarGateway

/**
 * A new binding revision can add or remove a device calendar (activation, stop, reconnect), so the
 * calendar list is read again from the device and handed on.
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun calendarListChanged(
    revision: Long,
    gateway: DeviceCalendarGateway,
    onRefresh: suspend (List<CalendarCollection>) -> Unit,
) = onRefresh(gateway.calendars())
