/*
 * Checks incoming remote calendar data against the revisions already recorded in a store snapshot.
 * It rejects an incoming item with `require` when that item's revision matches a known revision
 * but its content disagrees. The constructor indexes the snapshot's conflict sources, deleted
 * sources, records and deletions by id, along with local calendars, tombstones and records. `view`
 * passes a complete remote view to `source`, `sourceDeletion` and `event`. `knownRevision` reports
 * the highest revision seen for a source or event id. Failures throw `IllegalArgumentException`
 * carrying one of the two companion messages.
 */
package de.teltedex.caldavmail.domain

internal class CalendarRemoteRevisionGuard(private val known: CalendarEventStoreSnapshot) {
    private val sources = known.originalSourceConflicts.flatMap { it.sources }.associateBy { it.id }
    private val deletedSources = known.originalSourceConflicts.flatMap { it.deletedSources }.associateBy { it.id }
    private val events = known.originalSourceConflicts.flatMap { it.records }.associateBy { it.recordId }
    private val deletedEvents = known.originalSourceConflicts.flatMap { it.deletions }.associateBy { it.id }
    /**
     * Dirty calendars and tombstones are left out of these two maps, so a locally edited calendar
     * is never compared with incoming data.
     */
    private val localSources = known.calendars.filterNot { it.dirty }.associateBy { it.id }
    private val localSourceDeletions = known.calendarTombstones.filterNot { it.dirty }.associateBy { it.id }
    private val localEvents = known.records.associateBy { it.recordId }
    /**
     * This map includes dirty entries, so `knownRevision` counts them. If a calendar and a
     * tombstone share an id, the tombstone's revision wins because it is added later.
     */
    private val localSourceRevisions = (known.calendars + known.calendarTombstones).associate { it.id to it.revision }

    /**
     * Takes the maximum over every index, and a missing entry counts as 0. For example, local 3,
     * cloud format 5 and no conflict entries give 5. Any other type throws `IllegalStateException`
     * through `error`.
     */
    fun knownRevision(type: String, id: String): Long = when (type) {
        "calendar.source" -> maxOf(
            localSourceRevisions[id] ?: 0L,
            known.cloudSourceFormats[id]?.revision ?: 0L,
            sources[id]?.revision ?: 0L,
            deletedSources[id]?.revision ?: 0L,
        )
        "calendar.event" -> {
            val local = localEvents[id]
            maxOf(
                local?.remoteRevision ?: 0L,
                local?.conflict?.revision ?: 0L,
                known.cloudRecordFormats[id]?.revision ?: 0L,
                events[id]?.remoteRevision ?: 0L,
                deletedEvents[id]?.revision ?: 0L,
            )
        }
        else -> error("Unbekannter Kalenderdatensatz.")
    }

    fun source(incoming: CalendarOriginalSourcePayload) {
        // The incoming format version must be at least the minimum the snapshot requires for this
        // calendar.
        require(minimumCloudSourceFormat(known, incoming.calendar) <= incoming.formatVersion) { SOURCE_ERROR }
        val id = incoming.calendar.id
        val revision = incoming.calendar.revision
        val payload = canonicalConflictPayload(incoming)
        // A revision recorded as deleted, whether in conflicts or in clean local tombstones, may
        // not reappear as a live source.
        require(deletedSources[id]?.revision != revision && localSourceDeletions[id]?.revision != revision) { SOURCE_ERROR }
        sources[id]?.takeIf { it.revision == revision }?.let { require(it.payload == payload) { SOURCE_ERROR } }
        // A clean local calendar with the same revision must encode identically and need exactly
        // the incoming format version. Its originals must also match the incoming groups.
        localSources[id]?.takeIf { it.revision == revision }?.let { local ->
            require(
                local.encode() == incoming.calendar.encode() &&
                    minimumCloudSourceFormat(known, local) == incoming.formatVersion,
            ) { SOURCE_ERROR }
            // The stored documents for the same `sourceId` must equal the incoming group
            // documents. Each live record with an original must map to the same (document,
            // component) link. Duplicate record ids inside groups keep the last link.
            val documents = known.originalSources.filter { it.sourceId == local.sourceId }
                .map { it.document }
                .toSet()
            val records = known.records.filter { !it.deleted && it.sourceId == local.sourceId && it.original != null }
                .associate { it.recordId to it.original!! }
            require(
                documents == incoming.groups.map { it.reference.document }.toSet() &&
                    records == incoming.groups
                        .flatMap { group ->
                            group.members.map {
                                it.recordId to CalendarOriginalLink(group.reference.document, it.component)
                            }
                        }
                        .toMap(),
            ) { SOURCE_ERROR }
        }
    }

    fun sourceDeletion(incoming: CalendarOriginalConflictDeletion) {
        // A deletion carries no calendar, so the minimum format is computed for a definition built
        // from the deletion id.
        val legacy = MorgaCalendarDefinition(incoming.id, "MOrga")
        require(minimumCloudSourceFormat(known, legacy) <= incoming.formatVersion) { SOURCE_ERROR }
        // A deleted revision may not equal a known live source revision.
        require(sources[incoming.id]?.revision != incoming.revision && localSources[incoming.id]?.revision != incoming.revision) { SOURCE_ERROR }
    }

    fun event(id: String, incoming: CollectionRemote) {
        // A known deletion at the same revision requires the incoming item to be deleted with the
        // same format version.
        deletedEvents[id]
            ?.takeIf { it.revision == incoming.revision }
            ?.let { require(incoming.deleted && incoming.formatVersion == it.formatVersion) { EVENT_ERROR } }
        events[id]?.compare(incoming, id)
        localEvents[id]?.let { local ->
            if (!local.dirty && local.conflict == null) local.compare(incoming, id)
            local.conflict?.takeIf { it.revision == incoming.revision }?.let { known ->
                require(known.deleted == incoming.deleted && known.formatVersion == incoming.formatVersion) { EVENT_ERROR }
                if (!known.deleted) {
                    // The conflict payload is decoded into a record so the same field comparison
                    // applies.
                    CalendarEventStoreCodec.decodeRecord(
                        known.payload,
                        known.revision,
                        false,
                    ).compare(incoming, id)
                }
            }
        }
    }

    fun view(incoming: CalendarOriginalRemoteView.Complete) {
        incoming.sources.forEach(::source)
        incoming.deletedSources.forEach(::sourceDeletion)
        incoming.records.forEach {
            event(it.recordId, CollectionRemote(
                it.remoteRevision,
                CalendarEventStoreCodec.encodeRecord(it),
                false,
                if (it.original == null) 1 else 2,
            ))
        }
        incoming.deletions.forEach { event(it.id, it.remote) }
    }

    private fun StoredCalendarEvent.compare(incoming: CollectionRemote, id: String) {
        // A revision of 0 is never compared, so a record without a remote revision always passes.
        if (remoteRevision == incoming.revision && remoteRevision != 0L) {
            require(deleted == incoming.deleted) { EVENT_ERROR }
            if (!incoming.deleted) {
                val record = CalendarEventStoreCodec.decodeRecord(
                    incoming.payload,
                    incoming.revision,
                    false,
                )
                // Both the stored and the decoded record id must equal the requested id.
                // `sourceId`, `event` and `original` must be equal by `equals`.
                require(
                    record.recordId == id &&
                        recordId == id &&
                        sourceId == record.sourceId &&
                        event == record.event &&
                        original == record.original,
                ) { EVENT_ERROR }
            }
        }
    }

    private companion object {
        const val SOURCE_ERROR = "Die bekannte entfernte Kalenderrevision enthält widersprüchliche Daten."
        const val EVENT_ERROR = "Die bekannte entfernte Terminrevision enthält widersprüchliche Daten."
    }
}
