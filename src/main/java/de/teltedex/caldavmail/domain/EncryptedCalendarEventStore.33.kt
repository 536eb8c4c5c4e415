package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore internal constructor(
    private val storage: SecureTextStorage,
    private val originals: CalendarOriginalDocuments,
) : CalendarEventStore {

    /**
     * Serializes each read-modify-write so concurrent calls cannot overwrite each other.
     */
    private val mutex = Mutex()
    private var lastReadOriginalIds = emptySet<String>()

    internal suspend fun acknowledgeCloudBatch(records: List<Pair<CollectionRecord, Long>>) = mutex.withLock {
        val encoded = records.map { it.first.type to it.first.id }
        // A batch may acknowledge each type and id pair at most once.
        require(encoded.distinct().size == records.size)
        // The acknowledged revision must be strictly newer than the one that was sent.
        require(records.all { (sent, revised) ->
            sent.type in setOf("calendar.source", "calendar.event") && sent.version > 0 &&
                sent.minimumFormatVersion in 1..65_535 &&
                revised > sent.revision })
        if (records.isEmpty()) return@withLock
        // The starting snapshot is kept so storage is written only when an acknowledgement
        // actually changed something.
        val target = read(); var current = target
        for ((sent, revised) in records) {
            current = when (sent.type) {
                "calendar.source" -> acknowledgeCalendarCloudSource(current, sent, revised)
                "calendar.event" -> acknowledgeCalendarCloudEvent(current, sent, revised)
                else -> error("Unbekannter Kalenderdatensatz.")
            }
        }
        if (current != target) write(current, false)
    }

    internal suspend fun advanceCloud(cursor: Long, rewind: Boolean = false) = mutex.withLock {
        val snapshot = read()
        // Moving the cursor backwards is only allowed when rewinding explicitly.
        require(rewind || cursor >= snapshot.syncRevision)
        // An unchanged cursor causes no write.
        if (cursor != snapshot.syncRevision)
            write(snapshot.copy(syncRevision = cursor))
    }

    private suspend fun read(): CalendarEventStoreSnapshot {
        val encoded = storage.read("calendar-event-store-v1")
            ?: return CalendarEventStoreSnapshot().also { lastReadOriginalIds = emptySet() }
        var repaired = false
        val decoded = CalendarEventStoreCodec.decode(encoded) { repaired = true }
        val retained = decoded.retainOriginalSourceConflicts(decoded)
            .retainCalendarTombstones(decoded)
        validateSnapshot(originals, retained)
        lastReadOriginalIds = originalReferenceRecordIds(retained)
        // Persist the snapshot again when decoding repaired it or retention changed it.
        if (repaired || retained != decoded) write(retained, repaired)
        return retained
    }
}
