/*
 * Models the outcome of reading calendar originals from remote. It is either the source and record
 * ids that still need replay, or a complete snapshot of sources, events, deletions and deleted
 * sources. Complete recomputes its derived views on every access.
 */
package de.teltedex.caldavmail.domain

sealed interface CalendarOriginalRemoteView {
    data class RequiresReplay(
        val sourceIds: Set<String> = emptySet(),
        val recordIds: Set<String> = emptySet(),
    ) : CalendarOriginalRemoteView

    data class Complete(
        val sources: List<CalendarOriginalSourcePayload>,
        val records: List<StoredCalendarEvent>,
        val deletions: List<CollectionPageRecord>,
        val deletedSources: List<CalendarOriginalConflictDeletion> =
            emptyList(),
    ) : CalendarOriginalRemoteView {
        /**
         * Deleted sources are added last, so an id present in both lists takes its deleted
         * revision, e.g. live 3 and deleted 5 gives 5.
         */
        val sourceRevisions: Map<String, Long>
            get() =
                sources.associate { it.calendar.id to it.calendar.revision } +
                    deletedSources.associate { it.id to it.revision }

        /**
         * Includes deleted sources too, because it maps the keys of sourceRevisions.
         */
        val scopes: Set<String>
            get() = sourceRevisions.keys.map(::morgaCalendarSourceId).toSet()

        /**
         * Unlike scopes, only live and deleted entries whose formatVersion is 2 contribute.
         */
        val originalScopes: Set<String>
            get() = (
                sources
                    .filter { it.formatVersion == 2 }
                    .map { it.calendar.id } +
                    deletedSources
                        .filter { it.formatVersion == 2 }
                        .map { it.id }
                ).map(::morgaCalendarSourceId).toSet()
    }
}
