/*
 * Declares suspending, per-account storage of calendar events: saving, deleting by UID, and
 * listing within an epoch-millisecond range.
 */
package de.teltedex.caldavmail.domain

interface CalendarRepository {
    suspend fun saveEvent(accountId: String, event: CalendarEvent)
    suspend fun deleteEvent(accountId: String, uid: String)
    suspend fun listEvents(accountId: String, fromEpochMillis: Long, toEpochMillis: Long): List<CalendarEvent>
}
