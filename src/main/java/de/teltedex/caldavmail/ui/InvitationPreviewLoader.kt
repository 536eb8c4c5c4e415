/*
 * Builds a ready preview from two store reads: the events of the selected sources within the
 * window's epoch bounds, and the stored events matching the invitation. Any store exception
 * propagates to the caller.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.StoredCalendarEvent
import de.teltedex.caldavmail.domain.calendarBaseUid

internal suspend fun loadInvitationPreview(
    store: CalendarEventStore,
    selected: Set<String>,
    window: CalendarWindow,
    uid: String,
): InvitationPreviewData = InvitationPreviewData(
        events = store.load(
            sourceIds = selected,
            fromEpochMillis = window.fromEpochMillis,
            toEpochMillis = window.toEpochMillis,
        ),
        ready = true,
        stored = store.snapshot().records.filter { record ->
            !record.deleted && record.event.calendarBaseUid() == uid
        }.map(StoredCalendarEvent::event),
    )
