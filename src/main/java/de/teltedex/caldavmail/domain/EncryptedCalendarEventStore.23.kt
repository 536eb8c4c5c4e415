package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val engine: EncryptedFileStoreEngine,
    private val authenticatedUserIds: suspend () -> List<String>,
    snapshotDurability: SnapshotDurability = SnapshotDurability.Durable,
) : CalendarEventStore {
    private val mutex = Mutex()

    // Runs under the store's mutex: checks that the store belongs to the same user, marks
    // unsynced local events as dirty and writes the result back if anything changed.
    override suspend fun queueLocalCalendarsForSync(userId: String) = mutex.withLock {
        require(userId.isNotBlank())
        val current = read()
        // An empty cloudUserId leaves the store open to any user.
        if (current.cloudUserId.isNotEmpty() && current.cloudUserId != userId) {
            throw IllegalArgumentException("Der Kalenderspeicher ist bereits einem anderen MOrga-Benutzer zugeordnet.")
        }
        val records = current.records.map { record ->
            val event = record.event
            // Records that are already dirty are skipped, so calling this again does not bump
            // localVersion a second time.
            if (
                event.origin == CalendarEventOrigin.MORGA_LOCAL &&
                !record.deleted &&
                !record.dirty &&
                record.remoteRevision == 0L
            ) {
                record.copy(dirty = true, localVersion = record.localVersion + 1)
            } else {
                record
            }
        }
        if (records != current.records) {
            // The user id is saved only along with changed records, so when nothing gets queued an
            // unclaimed store stays unclaimed.
            write(current.copy(records = records, cloudUserId = userId))
        }
    }

}
