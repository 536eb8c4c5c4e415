/*
 * Wraps a transport, recording each pushed record in the repository before forwarding it; every
 * other call goes straight to the wrapped transport.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

internal class SynchronizingTransport(
    private val transport: CollectionTransport,
    private val repository: NotesRepository
) : CollectionTransport by transport {
    override suspend fun push(records: List<CollectionRecord>): MorgaSyncApplyResult {
        // Recorded under the repository mutex, keyed by type and id, so a record whose key is
        // already present replaces the earlier one.
        repository.mutex.withLock { records.forEach { repository.attemptedUploads[it.type to it.id] = it } }
        return transport.push(records)
    }
}
