/*
 * Picks what to open for a recurring occurrence using only the local store, with no network read.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarRecurrenceScope
import de.teltedex.caldavmail.domain.calendarBaseUid

// Opens the locally stored series master if there is one, otherwise only this occurrence.
private suspend fun resolveRecurringEvent(
    eventStore: CalendarEventStore,
    openExistingEventWithScope: (CalendarEvent, CalendarRecurrenceScope) -> Unit,
    recurringEvent: CalendarEvent,
) {
    // The master is the first live record in the snapshot from the same calendar whose uid equals
    // the occurrence's base uid. An empty snapshot or no match falls through to INSTANCE.
    val master = eventStore.snapshot().records.firstOrNull { record ->
        !record.deleted &&
            record.sourceId == recurringEvent.calendarId &&
            record.event.uid == recurringEvent.calendarBaseUid() &&
            record.event.recurrenceId == null
    }?.event
    if (master != null) {
        openExistingEventWithScope(master, CalendarRecurrenceScope.SERIES)
    } else {
        openExistingEventWithScope(recurringEvent, CalendarRecurrenceScope.INSTANCE)
    }
}
