package de.teltedex.caldavmail.domain

/**
 * A sync store that records the server revisions of an uploaded batch in one commit, so a batch
 * is never half acknowledged.
 */
interface AtomicCollectionAcknowledgementStore : CollectionSyncStore {
    suspend fun acknowledgeBatch(records: List<Pair<CollectionRecord, Long>>)
}
