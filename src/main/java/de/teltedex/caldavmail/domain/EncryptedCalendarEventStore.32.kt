package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The default originals share writeLock, so both serialize writes on one mutex.
 */
class EncryptedCalendarEventStore(
    private val encryptedRecordStore: StorageEncryptedRecordStore,
    private val blobStore: SoftDeletedBlobStore,
    private val deviceId: DeviceId,
    private val writeLock: Mutex = Mutex(),
    private val originals: CalendarOriginalDocuments = CalendarOriginalDocuments(
        encryptedRecordStore,
        blobStore,
        deviceId,
        writeLock,
    ),
    private val requireDefaultCalendar: Boolean = true,
    ) : CalendarEventStore {
    internal suspend fun copyScopedFamily(
        expected: CalendarEventStoreSnapshot,
        sourceId: String,
        raw: String,
        interpretationTimeZone: String,
        newUid: String,
    ): MorgaDavCopyResult = writeLock.withLock {
        val current = read()
        // Aborts if the store changed since the caller's snapshot; holding the lock keeps this
        // check and the write atomic.
        require(current == expected) {
            "Die lokalen Kalenderfassungen wurden inzwischen geändert. Bitte erneut vergleichen."
        }
        val target = calendarCopyTarget(current, sourceId)
            ?: throw IllegalArgumentException("Der Zielkalender ist nicht mehr verfügbar.")
        // An empty time zone falls back to the default before normalizing.
        val replacementTimeZone = normalizeCalendarOriginalTimeZone(
            interpretationTimeZone.ifEmpty { calendarOriginalDefaultTimeZone() },
        )
        val copy = copyCalendarOriginalFamily(raw, newUid, replacementTimeZone)
        val import = prepareOriginalImport(
            originals,
            current,
            copy,
            true,
            sourceId,
            current.cloudUserId,
            newUid,
            replacementTimeZone,
        )
        // Zero imports, any duplicate or any conflict throws before writing, so the store stays
        // unchanged.
        require(import.result.imported > 0 && import.result.duplicates == 0 && import.result.conflicts == 0)
        write(import.snapshot)
        MorgaDavCopyResult(target, import.result.imported)
    }

    internal suspend fun acknowledgeCloud(sent: CollectionRecord, revision: Long) {
        writeLock.withLock {
            val current = read()
            val next = acknowledgeCalendarCloudEvent(current, sent, revision)
            // Skips the write when the acknowledgement changes nothing.
            if (next != current) write(next, false)
        }
    }}
