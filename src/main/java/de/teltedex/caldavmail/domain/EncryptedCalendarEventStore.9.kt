package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {
    private val mutex = Mutex()
    private val externalRefreshVersions = mutableMapOf<String, Long>()
    private val externalRefreshLocks = mutableMapOf<String, Mutex>()

    // Refreshes one external source under its own lock: loads the new events and replaces
    // the stored events for that source if no newer refresh has started meanwhile.
    private suspend fun refreshExternalSource(
        sourceId: String,
        sourceName: String,
        fromEpochMillis: Long,
        toEpochMillis: Long,
        origin: CalendarEventOrigin,
        cloudEligible: Boolean,
        load: suspend () -> List<CalendarEvent>?
    ) {
        // Created under the store mutex so concurrent callers for one source share the same lock.
        val refreshLock = mutex.withLock {
            externalRefreshLocks.getOrPut(sourceId) { Mutex() }
        }
        refreshLock.withLock {
            val version = mutex.withLock { externalRefreshVersions[sourceId] }
            // A null result keeps the stored events; load runs outside the store mutex so other
            // sources stay unblocked.
            val events = load() ?: return
            mutex.withLock {
                // A changed version means the source was touched after loading started.
                if (externalRefreshVersions[sourceId] == version) {
                    // Loaded events take the caller's origin, whatever load set.
                    val eventsByOrigin = events.map { it.copy(origin = origin) }
                    replaceSourceLocked(sourceId, sourceName, eventsByOrigin, fromEpochMillis, toEpochMillis, cloudEligible)
                }
            }
        }
    }
}
