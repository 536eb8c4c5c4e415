package de.teltedex.caldavmail.domain

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class DavDeviceCalendarSeed(
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val participantAddresses: suspend (DavDeviceBinding) -> Set<String>,
    private val contents: DavDeviceCalendarContents,
    private val writer: DavDeviceCalendarWriter,
    private val bridge: DavDeviceBridge,
) {
    // Runs the initial copy while the calendar lock is held: recovers dispatched seed work,
    // checks pending operations against the source, writes every projection and finishes the seed.
    private suspend fun copyLocked(id: String, generation: Long): DavDeviceCalendarSeedResult {
        var binding = current(id, generation)
        val executor = DavDeviceCalendarExecutor(originals, contents, writer)
        binding.operations
            .filter { it.state == DavDeviceOperationState.DISPATCHING }
            .forEach {
                // Only an initial-seed pull upsert can be recovered here, and any other
                // dispatching operation has an unknown outcome.
                if (it.origin != DavDeviceOperationOrigin.INITIAL_SEED ||
                    it.kind != DavDeviceOperationKind.PULL_UPSERT
                ) return blocked("unknown_outcome")
                if (!bridge.recover(id, it.id, executor)) return blocked("unknown_outcome")
                // Recovery changes operation states, so the binding is re-read before the next
                // check.
                binding = current(id, generation)
            }
        if (binding.operations.any {
                it.state == DavDeviceOperationState.NOT_APPLIED ||
                    it.state == DavDeviceOperationState.SUSPENDED
            }) return blocked("explicit_retry_required")
        // Unconfirmed operations from any origin other than the initial seed block the copy.
        if (binding.operations.any {
                it.origin != DavDeviceOperationOrigin.INITIAL_SEED &&
                    it.state != DavDeviceOperationState.CONFIRMED
            }) return blocked("pending_administration")

        val sourceInventory = source.inventory(id, generation)
        val initial = contents.inventory(binding)
        requireCoherentLocal(binding, initial)
        davCalendarConfiguredSetup(binding, initial.calendar)
        val participants = participantAddresses(binding).toSet()
        val resourcesByHref = sourceInventory.resources.associateBy { it.href }
        // A mapping whose resource is missing from the source means the remote resource was
        // removed.
        if (binding.mappings.any { it.resourceId !in resourcesByHref }) {
            return blocked("remote_removed_during_seed")
        }

        // Prepared seed operations must still describe the current remote resource exactly.
        val pendingReferences = LinkedHashMap<String, CalendarOriginalReference>()
        for (operation in binding.operations.filter { it.state == DavDeviceOperationState.PREPARED }) {
            if (operation.origin != DavDeviceOperationOrigin.INITIAL_SEED) return blocked("pending_source_changed")
            if (operation.kind != DavDeviceOperationKind.PULL_UPSERT) return blocked("pending_source_changed")
            val payload = DavDeviceCalendarWritePayload.decode(operation.payloadReference)
            val resource = resourcesByHref[payload.resourceId] ?: return blocked("pending_source_changed")
            // Participant addresses are compared after trimming and dropping blank entries.
            if (payload.source != binding.source ||
                operation.entityKey != davCalendarResourceKey(resource.href) ||
                calendarMailEtagIdentity(operation.expectedRemoteVersion) != calendarMailEtagIdentity(resource.etag) ||
                payload.participantAddresses != participants.map { it.trim() }.filter { it.isNotEmpty() }.toSet() ||
                originals.load(payload.original).text != resource.icalendar
            ) return blocked("pending_source_changed")
            // Two prepared seed writes for one resource href fail this require.
            require(pendingReferences.put(payload.resourceId, payload.original) == null)
        }

        val projections = sourceInventory.resources.map { resource ->
            currentCoroutineContext().ensureActive()
            sourceInventory.revalidate()
            // Baseline original: pending seed write, then mapping, then the last pull for this resource.
            val previous = pendingReferences[resource.href]
                ?: binding.mappings.firstOrNull { it.resourceId == resource.href }?.original
                ?: binding.operations.lastOrNull {
                    it.kind == DavDeviceOperationKind.PULL_UPSERT &&
                        it.entityKey == davCalendarResourceKey(resource.href)
                }?.let {
                    val payload = DavDeviceCalendarWritePayload.decode(it.payloadReference)
                    require(payload.source == binding.source && payload.resourceId == resource.href)
                    payload.original
                }
            // The previous reference, if any, becomes the baseline for the published original.
            val stored = originals.publish(resource.icalendar, previous)
            prepareDavDeviceCalendarProjection(
                resource,
                originals,
                stored.reference,
                participants,
            ).also { validateDavCalendarCapabilities(binding, initial.calendar, it) }
        }
        // Every prepared operation must match one of the new projections, or the source changed
        // under it.
        if (binding.operations.any { operation ->
                operation.state == DavDeviceOperationState.PREPARED &&
                    projections.none { matches(operation, binding, it, false) }
            }) return blocked("pending_source_changed")

        // This executor revalidates the source inventory, unlike the one used for recovery above.
        val seedExecutor = DavDeviceCalendarExecutor(originals, contents, writer, sourceInventory::revalidate)
        for (latest in projections) {
            binding = current(id, generation)
            // A prepared write with an older schema is replayed before the latest projection.
            val historical = binding.operations.filter {
                it.state == DavDeviceOperationState.PREPARED &&
                    matches(it, binding, latest, false) &&
                    DavDeviceCalendarWritePayload.decode(it.payloadReference).schemaVersion != latest.schemaVersion
            }
            // A resource can have at most one prepared write with an older schema, and it must be
            // replayed before the latest projection.
            require(historical.size <= 1)
            val passes = historical.map { loadDavDeviceCalendarWriteProjection(it, originals) } + latest
            for (projection in passes) {
                sourceInventory.revalidate()
                binding = current(id, generation)
                val before = contents.inventory(binding)
                requireCoherentLocal(binding, before)
                // Content that is already confirmed locally is skipped, so repeating the seed
                // after an interruption does not rewrite it.
                if (confirmed(binding, projection, before)) continue
                val pending = binding.operations.filter {
                    it.state == DavDeviceOperationState.PREPARED && matches(it, binding, projection)
                }
                require(pending.size <= 1)
                // A matching prepared write is reused rather than a new one being created, so a
                // rerun never queues a second write for the same projection.
                val operation = pending.singleOrNull() ?: DavDeviceOperation(
                    newCalendarRecordId(),
                    generation,
                    DavDeviceOperationKind.PULL_UPSERT,
                    DavDeviceOperationOrigin.INITIAL_SEED,
                    davCalendarResourceKey(projection.resourceId),
                    DavDeviceCalendarWritePayload.of(binding.source, projection).encode(),
                    projection.remoteVersion,
                    before.revision,
                )
                sourceInventory.revalidate()
                // Only a newly built operation is enqueued, because a reused prepared one is
                // already in the binding.
                if (pending.isEmpty()) binding = bridge.enqueue(binding, operation)
                if (!bridge.run(id, operation.id, seedExecutor)) return blocked("operation_not_dispatched")
                binding = current(id, generation)
                // A run that dispatched but did not end confirmed needs an explicit retry and is
                // not retried here.
                if (binding.operations.single { it.id == operation.id }.state != DavDeviceOperationState.CONFIRMED) {
                    return blocked("explicit_retry_required")
                }
            }
        }

        // The source is read again after all writes, and a different revision means it changed
        // while the copy ran.
        val finalSource = source.inventory(id, generation)
        sourceInventory.revalidate()
        if (finalSource.revision != sourceInventory.revision) return blocked("source_changed_during_seed")
        binding = current(id, generation)
        val finalLocal = contents.inventory(binding)
        requireCoherentLocal(binding, finalLocal)
        davCalendarConfiguredSetup(binding, finalLocal.calendar)
        if (projections.any { !confirmed(binding, it, finalLocal) }) return blocked("unconfirmed_content")
        finalSource.revalidate()
        sourceInventory.revalidate()

        // The seed revision combines the fixed tag, the source revision and the local revision, so
        // a change in either side gives a different digest.
        val revision = calendarOriginalDigest(
            CollectionFields.encode(
                "dav-calendar-seed-v1",
                sourceInventory.revision,
                finalLocal.revision,
            ).encodeToByteArray()
        )
        return DavDeviceCalendarSeedResult.Complete(
            bridge.finishInitialCopy(binding, revision)
        )
    }

    companion object
}
