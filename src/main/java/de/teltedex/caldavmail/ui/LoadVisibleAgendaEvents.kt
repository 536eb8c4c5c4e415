/*
 * Loads device calendar events for one option within a time window. If pending queued mutations
 * block that option's source, it returns null instead of the events.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.refreshBlockedCalendarSourceIds

private suspend fun loadVisibleAgendaEvents(
    gateway: DeviceCalendarGateway,
    option: AccountCalendarOption,
    window: CalendarWindow,
    queue: CalendarMutationQueue
): List<CalendarEvent>? {
    val loaded = gateway.load(
        option.calendar,
        window.fromEpochMillis,
        window.toEpochMillis
    )

    // The pending queue is read only after the load finishes, so mutations queued during the load
    // still suppress the result.
    val blockedSourceIds = refreshBlockedCalendarSourceIds(queue.pending())

    return if (option.id in blockedSourceIds) {
        null
    } else {
        loaded
    }
}
