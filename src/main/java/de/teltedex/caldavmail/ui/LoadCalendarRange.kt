/*
 * Loads the events of the option's calendar between from and to by delegating to the device
 * gateway.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.DeviceCalendarGateway

internal suspend fun loadCalendarRange(
    gateway: DeviceCalendarGateway,
    option: AccountCalendarOption,
    from: Long,
    to: Long
): List<CalendarEvent> = gateway.load(option.calendar, from, to)
