package de.teltedex.caldavmail.domain

/**
 * Completes pending linked-contact creations whose source record can be identified unambiguously.
 * Pending mappings are grouped by source revision and matched against the readback fingerprints
 * of cards that are not yet confirmed. A claim is completed only when exactly one card matches its
 * revision, that card matches only this revision, and only one pending mapping holds the revision.
 */
suspend fun AddressBookRepository.recoverLinkedContactCreations(
    link: ContactSourceLink,
    mappings: Collection<ContactSourceMapping>,
    cards: Map<String, VCardDocument>,
    sim: Boolean
): LinkedContactCreationRecovery {
    val pending = mappings.filter { it.pendingCreation && it.included }
    if (pending.isEmpty()) return LinkedContactCreationRecovery(0, 0, emptySet())
    val pendingByFingerprint = pending.groupBy { it.sourceRevision }
    val confirmedSourceKeys = mappings.filter { it.confirmed }.mapTo(HashSet()) { it.sourceContactKey }
    // Cards held by confirmed mappings cannot satisfy a pending claim.
    val fingerprintsBySource = cards
        .filterKeys { it !in confirmedSourceKeys }
        .mapValues { (_, card) ->
            sourceReadbackFingerprints(card, link, sim).intersect(pendingByFingerprint.keys)
        }
        .filterValues { it.isNotEmpty() }
    val pendingSourceKeys = fingerprintsBySource.entries
        .flatMap { (sourceKey, fingerprints) -> fingerprints.map { it to sourceKey } }
        .groupBy({ it.first }, { it.second })
    var completed = 0
    for (claim in pending) {
        // A revision matched by no unconfirmed card, or by several, yields null and the claim
        // stays pending.
        val sourceKey = pendingSourceKeys[claim.sourceRevision]?.singleOrNull() ?: continue
        // Mappings sharing a revision, or a card matching several revisions, are ambiguous and
        // skipped.
        if (pendingByFingerprint.getValue(claim.sourceRevision).size == 1 &&
            fingerprintsBySource.getValue(sourceKey).size == 1
        ) {
            if (completeLinkedContactCreation(link, claim, sourceKey, cards.getValue(sourceKey), sim)) {
                completed++
            }
        }
    }
    // Remaining counts skipped claims and failed completions alike; the keys include every
    // matching card, claimed or not.
    return LinkedContactCreationRecovery(completed, pending.size - completed, fingerprintsBySource.keys)
}
