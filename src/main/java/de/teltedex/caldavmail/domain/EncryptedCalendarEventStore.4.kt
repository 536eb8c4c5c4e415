package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val originals: CalendarOriginalDocuments
) : CalendarEventStore {
    // Serializes read-modify-write cycles on the stored snapshot.
    private val mutex = Mutex()

    internal suspend fun acknowledgeCalendarDefinition(
        sent: CollectionRecord,
        revision: Long
    ) {
        // Reading and writing under one lock keeps a concurrent import from overwriting this
        // acknowledgement with a stale snapshot.
        mutex.withLock {
            val current = read()
            val updated = current.acknowledgeCalendarCloudSource(sent, revision)
            // Unchanged snapshots are not rewritten.
            if (updated != current) write(updated, false)
        }
    }

    override suspend fun importOriginalCalendarFile(
        text: String,
        cloudEligible: Boolean,
        targetSourceId: String,
        cloudUserId: String,
        expectedUid: String
    ): CalendarImportResult = mutex.withLock {
        val current = read()
        val imported = originals.prepareOriginalImport(
            current,
            text,
            cloudEligible,
            targetSourceId,
            cloudUserId,
            expectedUid
        )
        // The result is returned even when the import left the snapshot unchanged.
        if (imported.snapshot != current) write(imported.snapshot)
        imported.result
    }
}
