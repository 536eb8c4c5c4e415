package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val storage: SecureTextStorage,
) : CalendarEventStore {
    private var lastReadOriginalIds: Set<String>? = null
    /**
     * snapshot, exportCalendarFile and load call read() only while holding this mutex, so these
     * reads never overlap.
     */
    private val mutex = Mutex()
    private val cloudMutex = Mutex()
    private val externalRefreshVersions = mutableMapOf<String, Long>()
    private val externalRefreshLocks = mutableMapOf<String, Mutex>()
    private val originals = CalendarOriginalDocuments(storage)
    override val changes = MutableStateFlow(0L)

    internal val originalDocuments: CalendarOriginalDocuments
        get() = originals

    override suspend fun snapshot(): CalendarEventStoreSnapshot =
        mutex.withLock { read() }

    override suspend fun exportCalendarFile(sourceId: String): CalendarFileExport =
        mutex.withLock {
            val sourceRecord = originals
            // The export is built from this snapshot while the lock is still held.
            val snapshot = read()
            sourceRecord.exportSnapshot(snapshot, sourceId)
        }

    override suspend fun load(
        sourceIds: Set<String>,
        fromEpochMillis: Long,
        toEpochMillis: Long,
        includeDeclined: Boolean,
    ): List<CalendarEvent> = mutex.withLock {
        // Events answered DECLINED are dropped unless includeDeclined is set. Events with any
        // other participation status are always kept.
        eventsInRange(read(), sourceIds, fromEpochMillis, toEpochMillis)
            .filter { includeDeclined || it.participationStatus != InvitationAnswer.DECLINED }
    }

    private companion object {
        const val STORAGE_KEY = "calendar-event-store-v1"
    }
}
