/*
 * Extends the sync storage contract with local editing: editing or deleting records, enabling them
 * by type, rewinding, bulk inserts and settling conflicts, all as suspend calls.
 */
package de.teltedex.caldavmail.domain

interface CollectionStore : CollectionSyncStore {
    suspend fun edit(type: String, id: String, payload: String, deleted: Boolean = false): CollectionRecord

    suspend fun markDeleted(records: Set<Pair<String, String>>)

    suspend fun enable(type: String, ids: Set<String>, enabled: Boolean)

    suspend fun rewind()

    suspend fun insertNew(records: List<CollectionRecord>)

    suspend fun resolve(type: String, id: String, useRemote: Boolean)

    suspend fun preserveConflict(type: String, id: String, payload: String): CollectionRecord
}
