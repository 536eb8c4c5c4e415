package de.teltedex.caldavmail.domain

/**
 * A sync store that takes every pulled page of a run in one commit at the end, checked against
 * the cursor the run started from.
 */
interface AtomicCollectionStreamStore : CollectionSyncStore {
    suspend fun receiveStream(records: List<CollectionPageRecord>, fromCursor: Long, cursor: Long)
}
