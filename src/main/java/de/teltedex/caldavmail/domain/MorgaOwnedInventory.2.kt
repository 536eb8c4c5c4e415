/*
 * Gathers a full inventory by paging through batches that must all report one expected revision,
 * and decides hosted DAV availability: "abo" plans qualify for any live, DAV-enabled collection of
 * origin "morga", while "plus" plans also require it to be retained.
 */
package de.teltedex.caldavmail.domain

fun MorgaOwnedCollection.isHostedDavAvailable(plan: String): Boolean =
    origin == "morga" && !deleted && davEnabled && (plan == "abo" || (plan == "plus" && retained))

suspend fun collectOwnedInventoryRecords(
    expectedRevision: Long,
    pull: suspend (Long) -> MorgaSyncBatch
): List<MorgaSyncRecord> {
    require(expectedRevision >= 0)
    val result = mutableListOf<MorgaSyncRecord>()
    val seen = mutableSetOf<Pair<String, String>>()
    var cursor = 0L
    do {
        val page = pull(cursor)
        // Every page must match the same revision, so a server change mid-walk aborts instead of
        // mixing two snapshots.
        require(page.currentRevision == expectedRevision) { "Der Serverbestand wurde während der Inventur geändert." }
        cursor = validateCollectionPage(page, cursor)
        page.records.forEach { record ->
            require(seen.add(record.type to record.id)) { "Mehrdeutige Datensatzfassung in der Inventur." }
            require(result.size < 100_000) { "Die Inventur überschreitet die unterstützte Bestandsgröße." }
            result += record
        }
    } while (page.hasMore)
    return result.toList()
}
