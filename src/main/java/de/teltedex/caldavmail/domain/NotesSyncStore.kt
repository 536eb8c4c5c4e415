/*
 * Routes remote changes through a check against the repository's attemptedUploads map, so a server
 * echo of a pending upload is acknowledged rather than applied. Receive and acknowledge run under
 * the repository mutex, and both can clear a record's attempted entry; advance and snapshot go to
 * the store without locking.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

class NotesSyncStore(
    private val repository: NotesRepository,
) : CollectionSyncStore {
    private val delegate: CollectionStore = repository.store

    override suspend fun receive(type: String, id: String, remote: CollectionRemote): Unit = repository.mutex.withLock {
        val key = type to id
        val attempted = repository.attemptedUploads[key]
        // A remote version that is not newer than the attempted upload, or differs from it in
        // deleted flag or in payload for a live record, is applied normally, and the attempted
        // entry stays.
        if (attempted == null || remote.revision <= attempted.revision ||
            remote.deleted != attempted.deleted ||
            !remote.deleted && remote.payload != attempted.payload
        ) {
            repository.store.receive(type, id, remote)
            return@withLock
        }
        // The remote version echoes the pending upload: acknowledge it instead of overwriting unconflicted local state.
        val current = repository.store.snapshot().records.firstOrNull { it.type == type && it.id == id }
        // A newer revision over an unconflicted local record is acknowledged; a missing record, an
        // older revision or an existing conflict falls back to a normal receive.
        if (current != null && remote.revision > current.revision && current.conflict == null) {
            repository.store.acknowledge(attempted, remote.revision)
        } else {
            repository.store.receive(type, id, remote)
        }
        repository.attemptedUploads.remove(key)
    }

    /**
     * Removing the entry means any later remote version of this record goes through the normal
     * receive path.
     */
    override suspend fun acknowledge(sent: CollectionRecord, revision: Long): Unit = repository.mutex.withLock {
        repository.store.acknowledge(sent, revision)
        repository.attemptedUploads.remove(sent.type to sent.id)
    }

    override suspend fun advance(cursor: Long) = delegate.advance(cursor)

    override suspend fun snapshot(): CollectionSnapshot = delegate.snapshot()
}
