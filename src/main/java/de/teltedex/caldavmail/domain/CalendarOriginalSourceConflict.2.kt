/*
 * Merges conflicts between cloud source revisions and local calendar records from one store
 * snapshot into the next, and lists them. The overview puts records covered by a source conflict
 * with that conflict and keeps the other conflicted records separate. Retaining merges the new
 * snapshot's conflicts over the earlier ones, where a higher remote revision wins and a source-id
 * set is replaced only as a whole. It then checks that no id appears in two conflicts and records
 * each touched id's format version and revision before returning a copy.
 */
package de.teltedex.caldavmail.domain

fun CalendarEventStoreSnapshot.calendarCloudConflictOverview(): CalendarCloudConflictOverview {
    // Records affected by any source conflict are left out of the loose list, so no conflicted
    // record is listed twice.
    val grouped = originalSourceConflicts.flatMap { affectedLocalRecordIds(it.view(), records) }.toSet()
    return CalendarCloudConflictOverview(
        originalSourceConflicts,
        records.filter { record -> record.conflict != null && record.recordId !in grouped },
    )
}

internal fun validateOriginalSourceConflicts(conflicts: List<CalendarOriginalSourceConflict>) {
    require(conflicts.size <= 100000)
    val sources = linkedSetOf<String>()
    val references = linkedSetOf<String>()
    conflicts.forEach { conflict ->
        conflict.view()
        // Set.add returns false on a repeat, so a source id may belong to only one conflict in the
        // list.
        require(
            conflict.sourceIds.all { identity ->
                sources.add(identity)
            },
        ) { "Überlappende Quellenkonflikte müssen gemeinsam übernommen werden." }
        val deletionReferences = conflict
            .deletions
            .map(CalendarOriginalConflictDeletion::id)
        // Record ids and deletion ids share one set, so a local id may appear once only, as either
        // a record or a deletion.
        require(
            (conflict.records.map(StoredCalendarEvent::recordId) + deletionReferences).all { identity ->
                references.add(identity)
            },
        )
    }
}

internal fun CalendarEventStoreSnapshot.retainOriginalSourceConflicts(
    before: CalendarEventStoreSnapshot,
    resolved: Set<CalendarOriginalSourceConflict> = emptySet(),
): CalendarEventStoreSnapshot {
    require(before.originalSourceConflicts.containsAll(resolved))
    val resolvedSourceIds = resolved.flatMapTo(mutableSetOf()) { it.sourceIds }
    // A conflict being resolved must not come back, even in part, among the new snapshot's
    // conflicts.
    require(originalSourceConflicts.none { conflict -> conflict.sourceIds.any(resolvedSourceIds::contains) })
    // With no conflicts on either side there is nothing to merge and no format to record.
    if (originalSourceConflicts.isEmpty() && before.originalSourceConflicts.isEmpty()) return this
    val beforeGuard = CalendarRemoteRevisionGuard(before)
    // Keyed by the exact source-id set, and resolved conflicts are dropped first.
    val retained = before.originalSourceConflicts.filterNot(resolved::contains)
        .associateBy(CalendarOriginalSourceConflict::sourceIds)
        .toMutableMap()
    originalSourceConflicts.forEach { conflict ->
        beforeGuard.view(conflict.view())
        val existing = retained.values.filter { saved ->
            saved.sourceIds.any(conflict.sourceIds::contains)
        }
        // Each overlapping saved conflict must lie wholly inside the new one. Saved {a,b} with new
        // {a} fails, while saved {a} with new {a,b} is replaced.
        require(existing.all { saved -> saved.sourceIds.all(conflict.sourceIds::contains) }) {
            "Ein Quellenkonflikt darf nicht teilweise ersetzt werden."
        }
        // If any overlapping saved conflict has a newer remote revision, the saved entries stay
        // and the new conflict is dropped.
        if (existing.any { saved -> saved.remoteRevision > conflict.remoteRevision }) return@forEach
        existing.forEach { saved ->
            if (saved.remoteRevision == conflict.remoteRevision) {
                // At equal revision the new conflict must contain all the saved content, and it
                // must equal the saved one if both have the same id set.
                require(
                    conflict.sources.containsAll(saved.sources) &&
                        conflict.records.containsAll(saved.records) &&
                        conflict.deletions.containsAll(saved.deletions) &&
                        conflict.deletedSources.containsAll(saved.deletedSources),
                ) { "Die entfernte Quellenrevision ist widersprüchlich." }
                require(saved.sourceIds != conflict.sourceIds || conflict == saved)
            }
        }
        // All overlapping entries are removed before the insert, so saved {a} and {b} become one
        // entry {a,b}.
        existing.forEach { saved -> retained.remove(saved.sourceIds) }
        retained[conflict.sourceIds] = conflict
    }
    val updated = retained.values.toList()
    // The merge can join sets, so the uniqueness rules are checked again.
    validateOriginalSourceConflicts(updated)

    val sourceFormats = cloudSourceFormats.toMutableMap()
    val eventFormats = cloudRecordFormats.toMutableMap()
    updated.forEach { conflict ->
        conflict.sources.forEach { source ->
            val payload = CalendarOriginalSourcePayload.decodeConflict(
                source.id,
                source.payload,
                source.revision,
            )
            observeFormat(
                sourceFormats,
                source.id,
                source.revision,
                payload.formatVersion,
            )
        }
        conflict.deletedSources.forEach { deleted ->
            observeFormat(sourceFormats, deleted.id, deleted.revision, deleted.formatVersion)
        }
        conflict.records.forEach { local ->
            observeFormat(
                eventFormats,
                local.recordId,
                local.remoteRevision,
                if (local.original == null) 1 else 2,
            )
        }
        conflict.deletions.forEach { deleted ->
            observeFormat(eventFormats, deleted.id, deleted.revision, deleted.formatVersion)
        }
    }
    validateCalendarCloudFormats(sourceFormats)
    validateCalendarCloudFormats(eventFormats)
    return copy(
        cloudRecordFormats = eventFormats,
        cloudSourceFormats = sourceFormats,
        originalSourceConflicts = updated,
    )
}

// Keeps the highest format version and revision seen for an id; plain version 1 entries are only tracked once known.
private fun observeFormat(
    formats: MutableMap<String, CalendarCloudRecordFormat>,
    id: String,
    revision: Long,
    version: Int = 2,
) {
    val existing = formats[id]
    require(version >= (existing?.minimumVersion ?: 1))
    // A new id seen at version 1 stays absent. An id stored at (2, revision 3) and seen at version
    // 2, revision 5 becomes (2, 5).
    if (version > 1 || existing != null) {
        formats[id] = CalendarCloudRecordFormat(
            maxOf(version, existing?.minimumVersion ?: 2),
            maxOf(revision, existing?.revision ?: 0L),
        )
    }
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("calendarCloudConflictOverviewOf")
fun calendarCloudConflictOverview(snapshot: CalendarEventStoreSnapshot): CalendarCloudConflictOverview =
    snapshot.calendarCloudConflictOverview()

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("retainOriginalSourceConflictsOf")
internal fun retainOriginalSourceConflicts(snapshot: CalendarEventStoreSnapshot, before: CalendarEventStoreSnapshot, resolved: Set<CalendarOriginalSourceConflict> = emptySet()): CalendarEventStoreSnapshot =
    snapshot.retainOriginalSourceConflicts(before, resolved)
