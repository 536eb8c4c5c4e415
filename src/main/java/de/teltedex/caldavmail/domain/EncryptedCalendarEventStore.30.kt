package de.teltedex.caldavmail.domain

import kotlin.Pair
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class EncryptedCalendarEventStore(
    private val originals: CalendarOriginalDocuments,
) : CalendarEventStore {
    /**
     * Serializes read, prepare and write so concurrent receives cannot overwrite each other's
     * snapshot.
     */
    private val mutex = Mutex()

    /**
     * Reads the stored snapshot under the store lock, prepares the scoped relocations and
     * writes the resulting snapshot when it changed. Returns the blocked relocations.
     */
    internal suspend fun receiveScopedCloud(
        calendarId: String,
        userId: String,
        records: List<CollectionPageRecord>,
        revision: Long,
        remoteChoices: Map<Pair<String, String>, Pair<Long, Long>>,
        ownPublicationEcho: Boolean,
        departures: List<CollectionDeparture>,
        confirmations: List<Pair<CollectionRecord, Long>>,
    ): Set<String> = mutex.withLock {
        val current = read()
        val prepared = originals.prepareScopedCalendarRelocations(
            current,
            calendarId,
            userId,
            records,
            revision,
            remoteChoices,
            ownPublicationEcho,
            departures,
            confirmations,
        )
        val protectedState = prepared.snapshot
        // An unchanged snapshot skips the write, but its blocked relocations are still returned to
        // the caller.
        if (protectedState == current) return@withLock prepared.blockedRelocations
        // Also passes the ids tombstoned in the old snapshot that the new one lists as calendars,
        // and the old conflicts the new snapshot no longer holds.
        write(
            protectedState,
            false,
            prepared.replacedScopes,
            current.calendarTombstones.map(MorgaCalendarDefinition::id).toSet() intersect
                protectedState.calendars.map(MorgaCalendarDefinition::id).toSet(),
            current.originalSourceConflicts
                .filter { conflict -> conflict !in protectedState.originalSourceConflicts }
                .toSet(),
        )
        prepared.blockedRelocations
    }

}
