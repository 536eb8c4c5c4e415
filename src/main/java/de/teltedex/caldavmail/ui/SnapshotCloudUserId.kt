/*
 * Returns the cloud user id held in the event store's current snapshot.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEventStore

private suspend fun snapshotCloudUserId(store: CalendarEventStore): String? = store.snapshot().cloudUserId
