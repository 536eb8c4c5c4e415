package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {
    private val mutex = Mutex()
    private val externalRefreshVersions = mutableMapOf<String, Long>()

    override suspend fun confirmMailCalendarImport(sourceId: String, sourceName: String, uid: String, events: List<CalendarEvent>) = mutex.withLock {
        val snapshot = read()
        require(uid.isNotBlank() && events.isNotEmpty() && events.all { calendarBaseUid(it) == uid })
        val existingFamily = snapshot.mailImportFamily(sourceId, uid)
        // Refuse the import while any family record has local edits, a conflict or a stored
        // original, since the replacement below would discard them.
        require(!existingFamily.any { it.dirty || it.conflict != null || it.original != null })
        // Duplicates by uid and recurrenceId keep the first event; a matching stored record keeps
        // its recordId.
        val originals = events.distinctBy { it.uid to it.recurrenceId }.map { event ->
            val existing = existingFamily.singleOrNull {
                it.event.uid == event.uid && it.event.recurrenceId == event.recurrenceId
            }
            StoredCalendarEvent(
                recordId = existing?.recordId ?: newCalendarRecordId(),
                sourceId = sourceId,
                event = event.copy(sourceId = sourceId, sourceName = sourceName),
                updatedAtEpochMillis = currentMorgaEpochMillis()
            )
        }
        // Every old family record is dropped, so occurrences absent from events disappear.
        val removedFamilyIds = existingFamily.mapTo(HashSet()) { it.recordId }
        write(snapshot.copy(records = snapshot.records.filterNot { it.recordId in removedFamilyIds } + originals), false)
        // The first import of a source sets this to 1.
        externalRefreshVersions[sourceId] = (externalRefreshVersions[sourceId] ?: 0L) + 1
    }

    override suspend fun replaceSource(
        sourceId: String,
        sourceName: String,
        events: List<CalendarEvent>,
        fromEpochMillis: Long,
        toEpochMillis: Long,
        cloudEligible: Boolean
    ): Unit = mutex.withLock {
        replaceSourceLocked(sourceId, sourceName, events, fromEpochMillis, toEpochMillis, cloudEligible)
    }

    override suspend fun refreshCalDavSource(
        sourceId: String,
        sourceName: String,
        from: Long,
        to: Long,
        load: suspend () -> List<CalendarEvent>
    ) {
        refreshExternalSource(sourceId, sourceName, from, to, CalendarEventOrigin.CALDAV, false, load)
    }

}
