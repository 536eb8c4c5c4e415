/*
 * Passes a received page and its revision to the page store if present; otherwise only advances
 * the synchronizer's store to since.
 */
package de.teltedex.caldavmail.domain

internal suspend fun receivePageOrAdvance(
    pageStore: AtomicCollectionPageStore?,
    received: List<CollectionPageRecord>,
    since: Long,
    synchronizer: CollectionSynchronizer
) {
    if (pageStore != null) {
        pageStore.receivePage(received, since)
    } else {
        synchronizer.store.advance(since)
    }
}
