/*
 * Pulls remote collection records page by page from a transport, stores the accepted ones, then
 * pushes locally dirty records and saves the revisions the server confirms. Optional store
 * interfaces decide how pulled data lands. Stream stores gather every page and commit once at the
 * end, and page stores commit once per page. Other stores commit each record separately. The mutex
 * serializes whole runs, so within one call the pull always finishes before the push starts.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CollectionSynchronizer(
    internal val store: CollectionSyncStore,
    private val types: Set<String>,
    private val selectForPush: (remote: List<CollectionRecord>, eligible: List<CollectionRecord>) -> List<CollectionRecord> = { _, eligible -> eligible },
    private val groupForPush: (List<CollectionRecord>) -> Sequence<List<CollectionRecord>> = { records -> records.asSequence().map { listOf(it) } },
    private val accepts: suspend (MorgaSyncRecord, String) -> Boolean = { _, _ -> true },
) {
    private val mutex = Mutex()
    suspend fun synchronize(transport: CollectionTransport): CollectionSyncResult = mutex.withLock {
        // The stored cursor is the baseline: pulling resumes from it, and a replay restarts from
        // zero instead.
        val baseline = store.snapshot().cursor
        var since = baseline
        var pulled = 0
        var uploaded = 0
        var retried = false
        val pageStore = store as? AtomicCollectionPageStore
        val streamStore = store as? AtomicCollectionStreamStore
        val received = mutableListOf<CollectionPageRecord>()
        while (true) {
            val page = transport.pull(since)
            val pageLast = validateCollectionPage(page, since)
            val pageRecords = mutableListOf<CollectionPageRecord>()
            page.records.forEach { remote ->
                if (remote.type !in types) return@forEach
                transport.validateRecord(remote)
                // Deleted records get an empty payload instead of being decoded.
                val payload = if (remote.deleted) "" else transport.decode(remote)
                if (accepts(remote, payload)) {
                    val item =
                        CollectionRemote(remote.revision, payload, remote.deleted, remote.formatVersion)
                    when {
                        streamStore != null -> received += CollectionPageRecord(remote.type, remote.id, item)
                        pageStore == null -> transport.commitLocally {
                            store.receive(remote.type, remote.id, item)
                        }
                        else -> pageRecords += CollectionPageRecord(remote.type, remote.id, item)
                    }
                    pulled += 1
                }
            }
            // While more pages remain, the next pull starts after this page's last revision. On
            // the final page the cursor moves to the server's current revision.
            since = if (page.hasMore) pageLast else page.currentRevision
            if (streamStore == null) transport.commitLocally {
                receivePageOrAdvance(
                    pageStore, pageRecords, since, this@CollectionSynchronizer)
            }
            if (page.hasMore) continue
            // Non-stream stores are finished once the final page is committed. Stream stores
            // commit everything gathered in received below.
            if (streamStore == null) break
            try {
                transport.commitLocally {
                    receiveStreamOrReplay(
                        since, baseline, retried, streamStore, received)
                }
                break
            } catch (error: CollectionStreamReplayRequired) {
                // A replayable stream store may ask once for the whole stream to be pulled again
                if (streamStore !is ReplayableCollectionStreamStore || retried || baseline == 0L)
                    throw error
                retried = true
                // Restarting from zero discards the count and the records gathered in the failed
                // pass.
                since = 0L
                pulled = 0
                received.clear()
            }
        }
        val current = store.snapshot()
        val eligible =
            current.records.filter {
                // Only enabled, dirty, conflict-free records of handled types are candidates for
                // push.
                it.enabled && it.dirty && it.conflict == null && it.type in types
            }
        val selected = selectForPush(current.records, eligible)
        val batches =
            if (transport is CollectionUploadPlanner)
                transport.planUploads(current.records, selected).asSequence()
            else
                collectionPushBatches(groupForPush(selected))
        batches.forEach { batch ->
            val result = transport.push(batch)
            val keys =
                result.validatedRevisions(
                    batch)
            transport.commitLocally {
                if (store is AtomicCollectionAcknowledgementStore) {
                    store.acknowledgeBatch(
                        batch.map { it to keys.getValue(it.type to it.id) })
                    uploaded += batch.size
                } else
                    batch.forEach {
                        store.acknowledge(
                            it,
                            keys.getValue(it.type to it.id))
                        uploaded += 1
                    }
            }
        }
        val after = store.snapshot()
        // Conflicts are counted on a fresh snapshot taken after the acknowledgements.
        return CollectionSyncResult(pulled, uploaded, after.records.count { it.conflict != null })
    }
}
