/*
 * Builds a canonical, sorted snapshot of a complete remote calendar view and checks that it can be
 * turned back into a view. `from` sorts sources, records and deletions by id and normalizes each
 * entry. It then calls `view()` on the new object, so an inconsistent snapshot throws as it is
 * built. `view()` checks sizes, uniqueness, revision ranges and record-to-source bindings, decodes
 * the source payloads and rebuilds the `Complete` view. Every failed check throws
 * `IllegalArgumentException` through `require`.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalSourceConflict(
    val remoteRevision: Long,
    val sources: List<CalendarOriginalConflictSource>,
    val records: List<StoredCalendarEvent>,
    val deletions: List<CalendarOriginalConflictDeletion> = emptyList(),
    val deletedSources: List<CalendarOriginalConflictDeletion> = emptyList()
) {
    /**
     * Union of live and deleted source ids; `view()` compares its size with both list sizes to
     * catch an id that repeats within or across the two lists.
     */
    internal val sourceIds: Set<String>
        get() = (sources.map { it.id } + deletedSources.map { it.id }).toSet()

    companion object {
        fun from(view: CalendarOriginalRemoteView.Complete, revision: Long): CalendarOriginalSourceConflict {
            val sources = view.sources
                .sortedBy { it.calendar.id }
                .map { CalendarOriginalConflictSource(it.calendar.id, it.calendar.revision, canonicalConflictPayload(it)) }
            val records = view.records.sortedBy { it.recordId }.map {
                // Only live records without a conflict are accepted here, so a deleted or already
                // conflicted record makes the whole conversion throw.
                require(!it.deleted && it.conflict == null)
                // Normalize the record through an encode/decode round trip of the store codec.
                canonicalRemoteRecord(
                    CalendarEventStoreCodec.decodeRecord(CalendarEventStoreCodec.encodeRecord(it), it.remoteRevision, false)
                )
            }
            val deletions = view.deletions.sortedBy { it.id }.map {
                require(it.type == "calendar.event" && it.remote.deleted)
                require(it.remote.formatVersion in 1..2)
                CalendarOriginalConflictDeletion(it.id, it.remote.revision, it.remote.formatVersion)
            }
            // The trailing `view()` call runs the validation only; its result is discarded.
            return CalendarOriginalSourceConflict(
                revision,
                sources,
                records,
                deletions,
                view.deletedSources.sortedBy { it.id }
            ).also { it.view() }
        }
    }

    internal fun view(): CalendarOriginalRemoteView.Complete {
        // Live plus deleted sources must number 1 to 100,000, so a view with no sources at all is
        // rejected.
        require(remoteRevision > 0L && sources.size + deletedSources.size in 1..100_000 && records.size <= 100_000 && deletions.size <= 100_000)
        require(sourceIds.size == sources.size + deletedSources.size)
        deletedSources.forEach { source ->
            require(source.id.isNotBlank() && source.id.length <= 200 && source.id.none { it == '\r' || it == '\n' } && source.revision in 1..remoteRevision && source.formatVersion in 1..2)
        }
        val parsedSources = sources.map {
            require(it.revision in 1..remoteRevision)
            CalendarOriginalSourcePayload.decodeConflict(it.id, it.payload, it.revision)
        }
        // Each record id may be bound to exactly one source member.
        val expected = LinkedHashMap<String, Pair<String, CalendarOriginalLink>>()
        parsedSources.forEach { source ->
            source.groups.forEach { group ->
                group.members.forEach { member ->
                    require(
                        expected.put(
                            member.recordId,
                            source.calendar.sourceId to CalendarOriginalLink(group.reference.document, member.component)
                        ) == null
                    )
                }
            }
        }
        require(records.map { it.recordId }.toSet().size == records.size)
        // Records that carry an original must match the expected member ids exactly: a member
        // without a record, or a linked record with no member, fails.
        require(records.filter { it.original != null }.map { it.recordId }.toSet() == expected.keys)
        records.forEach { record ->
            require(record.remoteRevision in 1..remoteRevision && !record.deleted && !record.dirty && record.conflict == null && record.localVersion == 1L && record.modifiedAtEpochMillis == 0L)
            val binding = expected[record.recordId]
            require(record.event.calendarId == record.sourceId && record.event.origin == CalendarEventOrigin.MORGA_LOCAL)
            if (binding != null) {
                require(record.sourceId == binding.first && record.original == binding.second)
            } else {
                // An unlinked record must still belong to a live decoded source; a deleted source
                // does not count.
                require(record.original == null && parsedSources.any { it.calendar.sourceId == record.sourceId })
            }
        }
        val deletedIds = deletions.map { it.id }
        // A deleted id may appear only once and never also as a stored record.
        require(deletedIds.toSet().size == deletions.size && deletedIds.none { id -> records.any { it.recordId == id } })
        deletions.forEach {
            require(it.id.isNotBlank() && it.id.length <= 200 && it.revision in 1..remoteRevision && it.formatVersion in 1..2)
        }
        // Deletions are rebuilt as deleted `calendar.event` page entries that carry the stored
        // revision and format version.
        return CalendarOriginalRemoteView.Complete(
            parsedSources,
            records,
            deletions.map { CollectionPageRecord("calendar.event", it.id, CollectionRemote(it.revision, "", true, it.formatVersion)) },
            deletedSources
        )
    }
}
