/*
 * Applies a record stream spanning fromCursor to since, through either the replay path or the
 * normal one.
 */
package de.teltedex.caldavmail.domain

internal suspend fun receiveStreamOrReplay(
    since: Long,
    fromCursor: Long,
    replay: Boolean,
    streamStore: AtomicCollectionStreamStore,
    stream: List<CollectionPageRecord>
) {
    // Equal values pass; only a revision below the starting cursor is rejected.
    require(since >= fromCursor) {
        "Die Serverrevision ist zurückgegangen."
    }
    // Replay needs a ReplayableCollectionStreamStore, or the cast throws.
    if (replay) {
        (streamStore as ReplayableCollectionStreamStore).receiveReplayedStream(stream, fromCursor, since)
    } else {
        streamStore.receiveStream(stream, fromCursor, since)
    }
}
