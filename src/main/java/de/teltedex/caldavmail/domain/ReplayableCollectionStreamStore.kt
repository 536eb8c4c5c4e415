/*
 * Adds to an atomic collection stream store a call that takes replayed records together with an
 * expected cursor and a new one.
 */
package de.teltedex.caldavmail.domain

interface ReplayableCollectionStreamStore : AtomicCollectionStreamStore {
    suspend fun receiveReplayedStream(records: List<CollectionPageRecord>, expectedCursor: Long, cursor: Long)
}
