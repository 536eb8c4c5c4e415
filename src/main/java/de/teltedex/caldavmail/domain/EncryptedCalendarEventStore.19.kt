package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This part holds the delete operation and the helper that removes one event from a snapshot.
// It uses these members declared in other parts of the class:
//   private suspend fun read(): CalendarEventStoreSnapshot
//   suspend fun write(snapshot: CalendarEventStoreSnapshot, ...), every parameter after the snapshot has a default
//   private fun identity(event: CalendarEvent): String
class EncryptedCalendarEventStore(
        private val originals: CalendarOriginalDocuments
) : CalendarEventStore {
    private val mutex = Mutex()
    private val externalRefreshVersions = mutableMapOf<String, Long>()

    override suspend fun delete(sourceId: String, event: CalendarEvent, cloudEligible: Boolean) {
        // The lock keeps the read, update and write from interleaving with other calls.
        mutex.withLock {
            val current = read()
            val updated = current.withoutEvent(sourceId, event, cloudEligible)
            if (updated != current) write(updated)
            if (event.origin == CalendarEventOrigin.CALDAV) {
                // The counter grows for every CalDAV delete, even when nothing changed; an absent
                // entry counts from 0, so the first delete stores 1.
                externalRefreshVersions[sourceId] = (externalRefreshVersions[sourceId] ?: 0L) + 1L
            }
        }
    }

    // Deleting a single occurrence of a local series adds an EXDATE to its master record.
    private suspend fun CalendarEventStoreSnapshot.withoutEvent(
            sourceId: String,
            event: CalendarEvent,
            cloudEligible: Boolean
    ): CalendarEventStoreSnapshot {
        val baseUid = event.calendarBaseUid()
        val localMasterIndex =
                if (
                        event.origin == CalendarEventOrigin.MORGA_LOCAL &&
                                !event.recurrenceId.isNullOrBlank()
                ) {
                    records.indexOfFirst { stored ->
                        stored.sourceId == sourceId &&
                                !stored.deleted &&
                                stored.event.uid == baseUid &&
                                stored.event.isLocalSeriesMaster()
                    }
                } else {
                    -1
                }
        val matchingIndexes =
                records.indices.filter { index ->
                    val stored = records[index]
                    if (stored.deleted || stored.sourceId != sourceId) return@filter false
                    if (identity(stored.event) == identity(event)) return@filter true
                    // A resource id match applies only to a non-occurrence event, so deleting one
                    // occurrence does not remove every record sharing its resource.
                    val sameExternalResource =
                            (event.recurrenceId.isNullOrBlank() &&
                                    deviceCalendarOccurrenceKey(event) == null) &&
                                    event.resourceId.isNotBlank() &&
                                    stored.event.resourceId == event.resourceId
                    val sameRecurrence =
                            event.uid.isNotBlank() &&
                                    stored.event.uid == event.uid &&
                                    stored.event.recurrenceId == event.recurrenceId
                    // Deleting a local series master also removes its occurrence records with the
                    // same base uid.
                    val localSeries =
                            event.isLocalSeriesMaster() &&
                                    stored.event.origin == CalendarEventOrigin.MORGA_LOCAL &&
                                    stored.event.calendarBaseUid() == baseUid
                    sameExternalResource || sameRecurrence || localSeries
                }
        // Returning the same instance lets the caller skip the write.
        if (matchingIndexes.isEmpty() && localMasterIndex < 0) return this
        // A non-null snapshot from the originals replaces the whole local update below.
        originals.removeOriginalSelection(
                        this,
                        sourceId,
                        event,
                        matchingIndexes.mapTo(HashSet()) { records[it].recordId },
                        cloudEligible
                )
                ?.let {
                    return it
                }
        val updatedRecords = records.toMutableList()
        if (localMasterIndex >= 0) {
            val master = updatedRecords[localMasterIndex]
            // This cannot fail, because a master index is only found when the recurrence id is
            // neither null nor blank.
            val recurrenceId = requireNotNull(event.recurrenceId)
            // An 8-character recurrence id is written as a date-only exclusion, and any other
            // length as a date-time exclusion.
            val exclusion =
                    if (recurrenceId.length == 8) {
                        "EXDATE;VALUE=DATE:$recurrenceId"
                    } else {
                        "EXDATE:$recurrenceId"
                    }
            val properties = master.event.recurrenceProperties
            // The master is left untouched when this exact exclusion line exists, so a repeated
            // delete neither duplicates it nor bumps the version.
            if (properties.lineSequence().none { it == exclusion }) {
                // Trailing line breaks are trimmed and empty parts dropped, so an empty property
                // block becomes just the exclusion followed by CRLF.
                updatedRecords[localMasterIndex] =
                        master.copy(
                                event =
                                        master.event.copy(
                                                recurrenceProperties =
                                                        listOf(
                                                                        properties.trimEnd('\r', '\n'),
                                                                        exclusion
                                                                )
                                                                .filter { it.isNotEmpty() }
                                                                .joinToString(
                                                                        separator = "\r\n",
                                                                        postfix = "\r\n"
                                                                )
                                        ),
                                dirty = master.dirty || cloudEligible,
                                modifiedAt = currentMorgaEpochMillis(),
                                localVersion = master.localVersion + 1L
                        )
            }
        }
        // Cloud-eligible records stay as dirty tombstones, while other records are dropped
        // outright.
        if (cloudEligible) {
            matchingIndexes.forEach { index ->
                updatedRecords[index] =
                        updatedRecords[index].copy(
                                dirty = true,
                                deleted = true,
                                modifiedAt = currentMorgaEpochMillis(),
                                localVersion = updatedRecords[index].localVersion + 1L
                        )
            }
        } else {
            // Indexes are removed from highest to lowest, so each removal leaves the positions
            // still to be removed unchanged.
            matchingIndexes.asReversed().forEach { updatedRecords.removeAt(it) }
        }
        return copy(records = updatedRecords)
    }
}
