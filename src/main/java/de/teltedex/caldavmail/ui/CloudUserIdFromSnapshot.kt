package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEventStore

/** Cloud user id from the event-store snapshot, or null. */
suspend fun cloudUserIdFromSnapshot(store: CalendarEventStore): String? =
    store.snapshot().cloudUserId
