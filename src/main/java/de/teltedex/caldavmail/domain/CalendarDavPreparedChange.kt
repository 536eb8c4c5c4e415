/*
 * Pairs an event store snapshot with the ids of records it changed.
 */
package de.teltedex.caldavmail.domain

data class CalendarDavPreparedChange(
    val snapshot: CalendarEventStoreSnapshot,
    val changedRecordIds: Set<String>
)
