/*
 * Adapts an EncryptedCalendarEventStore to the replayable collection stream and atomic
 * acknowledgement contracts by forwarding every call to it. Single records are routed by their
 * type string to either the event handlers or the calendar-definition handlers. Page, cursor and
 * batch calls pass straight through, and the snapshot is narrowed by syncedDeviceSources.
 */
package de.teltedex.caldavmail.domain

import kotlin.Pair

internal class CalendarCollectionSyncStore(
    private val events: EncryptedCalendarEventStore,
    private val syncedDeviceSources: Set<String>
) : ReplayableCollectionStreamStore, AtomicCollectionAcknowledgementStore {
    override suspend fun snapshot(): CollectionSnapshot = events.snapshot()
        .calendarCollectionSnapshot(syncedDeviceSources)

    /**
     * Only "calendar.event" and "calendar.source" are accepted. Any other type throws
     * IllegalStateException through error, so nothing is stored for it.
     */
    override suspend fun receive(type: String, id: String, remote: CollectionRemote) {
        when (type) {
            "calendar.event" -> events.receiveCloud(id, remote)
            "calendar.source" -> events.receiveCalendarDefinition(id, remote)
            else -> error("Unbekannter Kalenderdatensatz.")
        }
    }

    override suspend fun acknowledge(sent: CollectionRecord, revision: Long) {
        // Uses the same type routing as receive, keyed on the type of the record that was sent.
        when (sent.type) {
            "calendar.event" -> events.acknowledgeCloud(sent, revision)
            "calendar.source" -> events.acknowledgeCalendarDefinition(sent, revision)
            else -> error("Unbekannter Kalenderdatensatz.")
        }
    }

    override suspend fun advance(cursor: Long) = events.advanceCloud(cursor)

    override suspend fun receiveStream(
        records: List<CollectionPageRecord>,
        fromCursor: Long,
        cursor: Long
    ) = events.receiveCloudPage(records, cursor, fromCursor)

    /**
     * Shares the page handler with receiveStream but flags the call as a replay. The expected
     * cursor goes in the argument position that fromCursor takes there.
     */
    override suspend fun receiveReplayedStream(
        records: List<CollectionPageRecord>,
        expectedCursor: Long,
        cursor: Long
    ) = events.receiveCloudPage(records, cursor, expectedCursor, replay = true)

    override suspend fun acknowledgeBatch(records: List<Pair<CollectionRecord, Long>>) {
        events.acknowledgeCloudBatch(records)
    }
}
