/*
 * Holds pure sync rules: checking the revision order of a downloaded page, and splitting records
 * into upload batches within record-count and byte limits. Batches are built lazily, one each time
 * the consumer pulls the next.
 */
package de.teltedex.caldavmail.domain

/** Nur ein konfliktfreier, älterer Stand desselben Datensatzes darf verworfen werden. */
fun CollectionRecord.canDiscardScopedDeparture(departure: CollectionDeparture): Boolean =
    type == departure.type && id == departure.id && conflict == null &&
        revision < departure.revision && departure.revision > 0

private const val MAX_PUSH_RECORDS = 100

private const val MAX_PUSH_BYTES = 4_200_000

/** Prüft die Revisionsfolge einer Seite und liefert deren letzte Revision. */
fun validateCollectionPage(batch: MorgaSyncBatch, since: Long): Long {
    require(batch.currentRevision >= since) { "Die Serverrevision ist zurückgegangen." }
    var last = since
    batch.records.forEach {
        // Revisions must rise strictly and not pass the page's current revision; with since 5 and
        // current 9, records 6, 8 pass and return 8, but 6, 6 fails.
        require(it.revision > last && it.revision <= batch.currentRevision) { "Ungültige Reihenfolge der Sync-Datensätze." }
        last = it.revision
    }
    // A page announcing more data must move past since, or the next request would start from the
    // same revision.
    require(!batch.hasMore || last > since) { "Leere Zwischenseite der Synchronisation." }
    return last
}

/** Erzeugt Schreibstapel innerhalb der Servergrenzen. Ein großer Datensatz bleibt ein eigener Stapel. */
fun collectionPushBatches(records: List<CollectionRecord>): Sequence<List<CollectionRecord>> =
    collectionPushBatches(records.asSequence().map { listOf(it) })
/**
 * Each source list is kept whole in one batch; an oversized list still goes out alone, since only
 * a non-empty batch is flushed first.
 */
internal fun collectionPushBatches(source: Sequence<List<CollectionRecord>>): Sequence<List<CollectionRecord>> = sequence {
    var group = mutableListOf<CollectionRecord>()
    var bytes = 0
    for (atomic in source) {
        require(atomic.isNotEmpty() && atomic.size <= MAX_PUSH_RECORDS)
        // Deleted records count as zero bytes; size is counted in UTF-8 bytes, not characters.
        val atomicBytes = atomic.sumOf { if (it.deleted) 0 else it.payload.encodeToByteArray().size }
        if (group.isNotEmpty() && (group.size + atomic.size > MAX_PUSH_RECORDS ||
                bytes + atomicBytes > MAX_PUSH_BYTES)) {
            yield(group)
            group = mutableListOf()
            bytes = 0
        }
        group += atomic
        bytes += atomicBytes
    }
    if (group.isNotEmpty()) yield(group)
}
