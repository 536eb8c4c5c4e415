package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val originals: CalendarOriginalDocuments,
) : CalendarEventStore {
    /**
     * Serializes the read-modify-write so two concurrent imports can't read the same snapshot and
     * overwrite each other's changes.
     */
    private val mutex = Mutex()

    override suspend fun replaceMailCalendarFile(
        text: String,
        expectedUid: String,
        expected: List<StoredCalendarEvent>,
        targetSourceId: String,
        cloudEligible: Boolean,
        cloudUserId: String,
    ): CalendarImportResult = mutex.withLock {
        val current = read()
        val replacement = replaceMailCalendarFile(
            originals,
            current,
            text,
            expectedUid,
            expected,
            targetSourceId,
            cloudEligible,
            cloudUserId,
        )
        // Only persist when the import actually changed the snapshot.
        if (replacement.snapshot != current) write(replacement.snapshot)
        // The result is returned even when nothing was written.
        replacement.result
    }

}
