/*
 * Storage contract for syncing: read a snapshot, store remote states, acknowledge uploads, advance
 * the cursor.
 */
package de.teltedex.caldavmail.domain

interface CollectionSyncStore {
    suspend fun snapshot(): CollectionSnapshot

    suspend fun receive(type: String, id: String, remote: CollectionRemote)

    suspend fun acknowledge(sent: CollectionRecord, revision: Long)

    suspend fun advance(cursor: Long)
}
