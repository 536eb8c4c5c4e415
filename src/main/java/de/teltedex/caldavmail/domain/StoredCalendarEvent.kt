/*
 * Locally stored calendar event with sync bookkeeping; defaults describe a clean, undeleted record
 * at local version 1.
 */
package de.teltedex.caldavmail.domain

data class StoredCalendarEvent(
    val recordId: String,
    val sourceId: String,
    val event: CalendarEvent,
    val remoteRevision: Long = 0,
    val dirty: Boolean = false,
    val deleted: Boolean = false,
    val modifiedAtEpochMillis: Long = 0,
    val localVersion: Long = 1,
    val conflict: CollectionRemote? = null,
    val original: CalendarOriginalLink? = null,
)
