package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore internal constructor(
    private val originals: CalendarOriginalDocuments,
) : CalendarEventStore {
    /**
     * Serializes read, check and write so concurrent stagings cannot overwrite each other.
     */
    private val mutex = Mutex()

    private companion object

    // Checks a conflict for original sources against the stored snapshot, then stores it in place of
    // any earlier conflict for the same sources.
    internal suspend fun stageOriginalSourceConflict(
        view: CalendarOriginalRemoteView.Complete,
        revision: Long,
    ): Unit = mutex.withLock {
        val current = read()
        val conflict = CalendarOriginalSourceConflict.from(view, revision)
        CalendarRemoteRevisionGuard(current).view(conflict.view())
        val existing = current.originalSourceConflicts.singleOrNull { it.sourceIds == conflict.sourceIds }
        // An older revision never replaces the stored conflict.
        if (existing != null && conflict.remoteRevision < existing.remoteRevision) return
        // Equal revisions must carry an identical conflict, so different content at one revision
        // throws instead of replacing.
        if (existing != null && conflict.remoteRevision == existing.remoteRevision) {
            require(conflict == existing) { "Die entfernte Quellenrevision ist widersprüchlich." }
            return
        }
        // A newer revision with otherwise identical content keeps the stored conflict, so nothing
        // is rewritten.
        if (existing != null && conflict.copy(remoteRevision = existing.remoteRevision) == existing) return
        val superseded = current.originalSourceConflicts.filter { prior ->
            prior.sourceIds.any { it in conflict.sourceIds }
        }
        // Every stored conflict sharing a source must be fully covered by the new source set and
        // not newer, so a partial overlap fails.
        require(
            superseded.all { prior ->
                conflict.sourceIds.containsAll(prior.sourceIds) &&
                    revision >= prior.remoteRevision
            },
        )
        require(revision >= current.syncRevision)
        val currentDefinitions = (current.calendars + current.calendarTombstones).associateBy { it.id }
        for ((calendarId, sourceRevision) in view.sourceRevisions) {
            // A calendar with no definition or tombstone counts as revision 0, and an unknown
            // format defaults to minimum version 1.
            val definitionRevision = currentDefinitions[calendarId]?.revision ?: 0L
            val formatRevision = current.cloudSourceFormats[calendarId]?.revision ?: 0L
            require(
                sourceRevision >= maxOf(definitionRevision, formatRevision) &&
                    (current.cloudSourceFormats[calendarId]?.minimumVersion ?: 1) <= 2,
            )
        }
        val baseline = current.records.associateBy { it.recordId }
        conflict.records.forEach { remote ->
            val previous = baseline[remote.recordId]
            require(
                remote.remoteRevision >= baselineRevision(baseline, current, remote.recordId) &&
                    (
                        current.cloudRecordFormats[remote.recordId]?.minimumVersion ?: 1
                        ) <= 2,
            )
            // A clean, unconflicted, live record at the same remote revision must already match
            // the remote original, source and projection.
            require(
                previous == null ||
                    previous.dirty ||
                    previous.conflict != null ||
                    previous.remoteRevision != remote.remoteRevision ||
                    previous.deleted ||
                    (
                        previous.original == remote.original &&
                            previous.sourceId == remote.sourceId &&
                            previous.event.originalProjection() == remote.event.originalProjection()
                        ),
            )
        }
        conflict.deletions.forEach { deletion ->
            require(
                deletion.revision >= baselineRevision(baseline, current, deletion.id) &&
                    (
                        current.cloudRecordFormats[deletion.id]?.minimumVersion ?: 1
                        ) <= 2,
            )
        }
        view.requireSourceMemberCoverage(current)
        val definitions = view.sources.filter { it.formatVersion == 2 }
        if (definitions.isEmpty()) {
            // Without version 2 sources, no record may carry an original document.
            require(view.records.none { it.original != null })
        } else {
            originals.validateSourceCohort(
                definitions = definitions,
                documents = view.records.filter { it.original != null },
            )
        }
        write(
            current.copy(
                originalSourceConflicts =
                    current.originalSourceConflicts
                        .filterNot { it.sourceIds == conflict.sourceIds } + conflict,
            ),
            false,
        )
    }
}
