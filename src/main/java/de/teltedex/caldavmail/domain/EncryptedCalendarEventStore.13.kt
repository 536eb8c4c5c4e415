package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {
    private val mutex = Mutex()
    /**
     * Only touched under mutex; a missing source counts as 0, so its first CalDAV upsert stores 1.
     */
    private val externalRefreshVersions = mutableMapOf<String, Long>()

    // Stores the event under the lock; CalDAV-origin events bump the source's external refresh version.
    override suspend fun upsert(
        sourceId: String,
        sourceName: String,
        event: CalendarEvent,
        cloudEligible: Boolean,
        replaceAttachments: Boolean,
    ): CalendarEvent = mutex.withLock {
        // The bump runs only after upsertLocked returns, so a failed write leaves the version
        // unchanged.
        val snapshot = read(); upsertLocked(snapshot, sourceId, sourceName, event, cloudEligible, replaceAttachments).also { if (event.origin == CalendarEventOrigin.CALDAV) externalRefreshVersions[sourceId] = (externalRefreshVersions[sourceId] ?: 0L) + 1L }
    }

}
