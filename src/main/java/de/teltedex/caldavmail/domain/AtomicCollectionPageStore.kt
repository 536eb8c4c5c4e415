package de.teltedex.caldavmail.domain

/**
 * A sync store that keeps one pulled page and the cursor after it in a single commit, so an
 * interrupted run resumes after the last stored page.
 */
interface AtomicCollectionPageStore : CollectionSyncStore {
    suspend fun receivePage(records: List<CollectionPageRecord>, cursor: Long)
}
