package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val security: AppStorageSecurity,
    private val assets: AssetFileReader,
    private val json: Json,
    private val directories: AppStorageDirectories
) : CalendarEventStore {
    private val file = AtomicFileStore(directories.calendarEventsFile)
    private val mutex = Mutex()
    private val originals = CalendarOriginalDocuments(
        file = file,
        directories = directories,
        security = security,
        read = { read() },
        write = { snapshot, prerequisite, protectedIds, restoredIds, activeOriginalIds -> write(snapshot, prerequisite, protectedIds, restoredIds, activeOriginalIds) }
    )
    /**
     * The mutex keeps read, change and write together, so concurrent signals cannot overwrite each
     * other.
     */
    override suspend fun applyToUnstoredLocalOccurrence(ownEmail: String, signal: CalendarMailSignal, cloudEligible: Boolean): Boolean = mutex.withLock {
        // Without a recurrence id the signal names no single occurrence.
        if (signal.recurrenceId.isBlank()) return@withLock false
        val current = read()
        val targets = current.unstoredLocalOccurrences(signal.uid, signal.organizer, signal.recurrenceId, signal.timeZoneId)
        val added = targets.mapNotNull { event ->
            val updated = applyCalendarSignal(
                ownEmailValue = ownEmail,
                current = event,
                signal = signal
            )
            // A signal that leaves the occurrence unchanged adds no record.
            if (updated == event) null else {
                StoredCalendarEvent(
                    recordId = newCalendarRecordId(),
                    sourceId = event.calendarId,
                    event = updated,
                    eligibleForCloud = cloudEligible,
                    localModifiedAtUtcMillis = currentMorgaEpochMillis()
                )
            }
        }
        // Nothing changed, so the file is not rewritten.
        if (added.isEmpty()) return@withLock false
        // Each fold step sees the records added before it, so later master lookups include them.
        val next = added.fold(current) { snapshot, record ->
            val withRecord = snapshot.copy(records = snapshot.records + record)
            val masters = withRecord.records
                .filter { stored ->
                    !stored.deleted && stored.sourceId == record.sourceId && stored.event.uid == calendarBaseUid(record.event) && stored.event.isLocalSeriesMaster() && stored.original != null
                }
            if (masters.isEmpty()) return@fold withRecord
            // More than one live master with an original throws, dropping the whole batch before
            // anything is written.
            require(masters.size == 1) { "Die Originalserie ist nicht eindeutig zugeordnet." }
            originals.createStoredOriginalOccurrence(
                current = withRecord,
                occurrence = record,
                master = masters.single(),
                replyingParticipant = signal.sender.takeIf { signal.method == "REPLY" },
                declinedByOrganizerCancellation = signal.method == "CANCEL"
            )
        }
        write(next)
        true
    }
}
