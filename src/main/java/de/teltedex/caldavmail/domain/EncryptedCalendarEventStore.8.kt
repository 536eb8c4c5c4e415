package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class EncryptedCalendarEventStore(
private val mailSyncStore: MailSyncStore,
migratePersistentState: Boolean = true,
private val logger: CalEventStoreLogger,
private val cloudFetchControl: CalendarCloudFetchControl = CalendarCloudFetchControl.Disabled,
) : CalendarEventStore {
private val mutex = Mutex()
private val externalRefreshVersions = mutableMapOf<String, Long>()
private val externalRefreshLocks = mutableMapOf<String, Mutex>()

override suspend fun refreshCalDavOccurrence(
    expected: CalendarEvent,
    refreshAllowed: suspend () -> Boolean,
    load: suspend () -> CalendarEvent?,
): CalendarEvent? {
    require(expected.hasCalDavIdentity())
    val sourceId = expected.calendarId
    // The store mutex is held only briefly; the load itself runs outside it.
    val refreshLock = mutex.withLock {
        externalRefreshLocks.getOrPut(sourceId) { Mutex() }
    }
    // Serializes refreshes of one source while other sources and store access proceed.
    return refreshLock.withLock {
        // Permission is checked again after the load, so a refresh revoked mid-load returns the
        // expected event unchanged.
        if (!refreshAllowed()) return@withLock expected
        // Read the source's version before the unlocked load; any change to it while loading makes
        // the loaded result be discarded.
        val generation = mutex.withLock { externalRefreshVersions[sourceId] }
        val refreshed = load()
        if (!refreshAllowed()) return@withLock expected
        // A loaded event must be the same stored occurrence.
        require(refreshed == null || (refreshed.hasCalDavIdentity() && refreshed.sameStoredOccurrence(expected)))
        mutex.withLock {
            val snapshot = read()
            val result = findOccurrence(snapshot, expected)
            // The source changed while loading; keep the stored state.
            if (externalRefreshVersions[sourceId] != generation) {
                return@withLock result
            }
            if (refreshed == null) {
                // A stored cancellation survives even when the load finds nothing.
                if (result?.cancellation != null) return@withLock result
                val records = snapshot.records.filterNot { it.event.sameStoredOccurrence(expected) }
                // Skip the write when no stored record matched.
                if (records.size != snapshot.records.size) {
                    write(snapshot.copy(records = records))
                }
                return@withLock null
            }
            upsertLocked(
                snapshot = snapshot,
                sourceId = sourceId,
                sourceName = expected.sourceName,
                event = refreshed,
                invalidateTouchedReference = false,
                notifyVisibleRefresh = false,
            )
        }
    }
}

override suspend fun refreshDeviceSource(
    sourceId: String,
    sourceName: String,
    from: Long,
    to: Long,
    cloudEligible: Boolean,
    load: suspend () -> List<CalendarEvent>,
) = refreshExternalSource(
    sourceId, sourceName, from, to,
    CalendarEventOrigin.DEVICE_LOCAL, cloudEligible, load,
)
}
