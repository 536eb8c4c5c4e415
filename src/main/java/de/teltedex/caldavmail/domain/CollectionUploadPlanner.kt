/*
 * Turns a snapshot and its eligible records into ordered upload batches.
 */
package de.teltedex.caldavmail.domain

interface CollectionUploadPlanner {
    suspend fun planUploads(
        snapshot: List<CollectionRecord>,
        eligible: List<CollectionRecord>
    ): List<List<CollectionRecord>>
}
