/*
 * Copies a remote calendar source into the device-bound local calendar for a binding in the
 * SEEDING phase, then marks the initial copy finished. copy serializes every seed through a shared
 * mutex and runs copyLocked on the default dispatcher. copyLocked first settles or rejects
 * in-flight and pending operations, then builds one projection per remote resource, then writes
 * each unconfirmed projection as an initial-seed pull-upsert through the bridge. Between steps it
 * re-reads the binding with current and revalidates the source inventory. Most rejections return a
 * Blocked result with a reason key; a changed binding or incoherent local calendar throws instead.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * bindings and deviceKey are also handed to the bridge, so the checks in current and the bridge's
 * enqueue, run and recover act on the same binding store.
 */
class DavDeviceCalendarSeed(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val participantAddresses: suspend (DavDeviceBinding) -> Set<String>,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
) {
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    // The binding must still be the same calendar seed of this device; anything else means it changed.
    private suspend fun current(id: String, generation: Long): DavDeviceBinding {
        // A binding that no longer exists is treated the same as one that changed.
        val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
        // Throws if any of the device key, kind, generation or phase differs, or if the seed is
        // already marked complete, so later steps never write into a binding that moved on.
        if (
            binding.source.deviceKey != deviceKey ||
            binding.source.kind != DavDeviceKind.CALENDAR ||
            binding.generation != generation ||
            binding.phase != DavDevicePhase.SEEDING ||
            binding.initialSeedComplete
        ) {
            throw DavDeviceBindingChanged()
        }
        return binding
    }

    suspend fun copy(
        bindingId: String,
        generation: Long,
    ): DavDeviceCalendarSeedResult {
        // The lock is taken before switching dispatcher, so the whole copy, including every
        // suspension inside it, runs while the lock is held.
        val copied = copyLock.withLock {
            withContext(Dispatchers.Default) {
                copyLocked(bindingId, generation)
            }
        }
        return copied
    }

    companion object {
        // Shared by all instances, so only one seed copy runs at a time.
        private val copyLock = Mutex()
    }

    // Runs the initial copy while the calendar lock is held: recovers dispatched seed work,
    // checks pending operations against the source, writes every projection and finishes the seed.
    private suspend fun copyLocked(id: String, generation: Long): DavDeviceCalendarSeedResult {
        // Throws right away if the binding is not in this generation's seeding phase.
        var binding = current(id, generation)
        val executor = DavDeviceCalendarExecutor(originals, contents, writer)
        binding.operations
            .filter { it.state == DavDeviceOperationState.DISPATCHING }
            .forEach {
                // Only initial-seed pull-upserts left in DISPATCHING can be recovered here; any
                // other in-flight operation has an outcome this code cannot judge.
                if (it.origin != DavDeviceOperationOrigin.INITIAL_SEED ||
                    it.kind != DavDeviceOperationKind.PULL_UPSERT
                ) return blocked("unknown_outcome")
                // Recovery uses an executor without source revalidation; if the bridge cannot
                // recover the operation, the seed stops.
                if (!bridge.recover(id, it.id, executor)) return blocked("unknown_outcome")
                // Recovery changes operation states, so later checks need the refreshed binding.
                binding = current(id, generation)
            }
        if (binding.operations.any {
                it.state == DavDeviceOperationState.NOT_APPLIED ||
                    it.state == DavDeviceOperationState.SUSPENDED
            }) return blocked("explicit_retry_required")
        // Operations from any other origin must all be CONFIRMED before the seed may touch the
        // calendar.
        if (binding.operations.any {
                it.origin != DavDeviceOperationOrigin.INITIAL_SEED &&
                    it.state != DavDeviceOperationState.CONFIRMED
            }) return blocked("pending_administration")

        val sourceInventory = source.inventory(id, generation)
        val initial = contents.inventory(binding)
        // Throws when the local calendar holds unmapped or locally changed events.
        requireCoherentLocal(binding, initial)
        davCalendarConfiguredSetup(binding, initial.calendar)
        val participants = participantAddresses(binding).toSet()
        val resourcesByHref = sourceInventory.resources.associateBy { it.href }
        // A mapped resource missing from the current source means it was deleted remotely
        // mid-seed.
        if (binding.mappings.any { it.resourceId !in resourcesByHref }) {
            return blocked("remote_removed_during_seed")
        }

        // Prepared seed operations must still describe the current remote resource exactly.
        val pendingReferences = LinkedHashMap<String, CalendarOriginalReference>()
        // Each prepared operation must match the current resource on source, entity key, ETag
        // identity, participant set and stored original text. Participants are trimmed and blanks
        // dropped before comparing, so {" a@x ", ""} compares as {"a@x"}.
        for (operation in binding.operations.filter { it.state == DavDeviceOperationState.PREPARED }) {
            if (operation.origin != DavDeviceOperationOrigin.INITIAL_SEED) return blocked("pending_source_changed")
            if (operation.kind != DavDeviceOperationKind.PULL_UPSERT) return blocked("pending_source_changed")
            val payload = DavDeviceCalendarWritePayload.decode(operation.payloadReference)
            val resource = resourcesByHref[payload.resourceId] ?: return blocked("pending_source_changed")
            if (payload.source != binding.source ||
                operation.entityKey != davCalendarResourceKey(resource.href) ||
                calendarMailEtagIdentity(operation.expectedRemoteVersion) != calendarMailEtagIdentity(resource.etag) ||
                payload.participantAddresses != participants.map { it.trim() }.filter { it.isNotEmpty() }.toSet() ||
                originals.load(payload.original).text != resource.icalendar
            ) return blocked("pending_source_changed")
            // Two prepared operations for the same resource violate this requirement and throw.
            require(pendingReferences.put(payload.resourceId, payload.original) == null)
        }

        // ensureActive and revalidate run per resource, so cancellation or a source change stops
        // the loop between resources.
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
                    // A stored pull for this key must belong to this source and resource,
                    // otherwise the baseline is rejected with an exception.
                    require(payload.source == binding.source && payload.resourceId == resource.href)
                    payload.original
                }
            // The current iCalendar text is published with the chosen previous reference as its
            // baseline.
            val stored = originals.publish(resource.icalendar, previous)
            prepareDavDeviceCalendarProjection(
                resource,
                originals,
                stored.reference,
                participants,
            ).also { validateDavCalendarCapabilities(binding, initial.calendar, it) }
        }
        // A prepared operation that matches no projection, even with schema differences ignored,
        // describes a resource state the source no longer has.
        if (binding.operations.any { operation ->
                operation.state == DavDeviceOperationState.PREPARED &&
                    projections.none { matches(operation, binding, it, false) }
            }) return blocked("pending_source_changed")

        // Unlike the recovery executor, this one carries revalidate so the source is rechecked
        // during each write.
        val seedExecutor = DavDeviceCalendarExecutor(originals, contents, writer, sourceInventory::revalidate)
        for (latest in projections) {
            binding = current(id, generation)
            // A prepared write with an older schema is replayed before the latest projection.
            val historical = binding.operations.filter {
                it.state == DavDeviceOperationState.PREPARED &&
                    matches(it, binding, latest, false) &&
                    DavDeviceCalendarWritePayload.decode(it.payloadReference).schemaVersion != latest.schemaVersion
            }
            // More than one older-schema prepared write for a resource throws.
            require(historical.size <= 1)
            // With one historical write there are two passes, old schema first, then latest;
            // otherwise only the latest.
            val passes = historical.map { loadDavDeviceCalendarWriteProjection(it, originals) } + latest
            for (projection in passes) {
                sourceInventory.revalidate()
                binding = current(id, generation)
                val before = contents.inventory(binding)
                requireCoherentLocal(binding, before)
                // Projections already reflected locally are skipped, so a rerun after an
                // interruption does not rewrite them.
                if (confirmed(binding, projection, before)) continue
                // An exact-schema prepared operation is reused; otherwise a new one records the
                // remote version and the local revision seen before the write.
                val pending = binding.operations.filter {
                    it.state == DavDeviceOperationState.PREPARED && matches(it, binding, projection)
                }
                require(pending.size <= 1)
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
                // Only a newly built operation is enqueued; a reused one is already stored in the
                // binding.
                if (pending.isEmpty()) binding = bridge.enqueue(binding, operation)
                if (!bridge.run(id, operation.id, seedExecutor)) return blocked("operation_not_dispatched")
                binding = current(id, generation)
                // The bridge ran the operation, but only a CONFIRMED state counts; anything else
                // needs a retry.
                if (binding.operations.single { it.id == operation.id }.state != DavDeviceOperationState.CONFIRMED) {
                    return blocked("explicit_retry_required")
                }
            }
        }

        // A second source read must report the same revision as the first, so any remote change
        // during the writes blocks completion.
        val finalSource = source.inventory(id, generation)
        sourceInventory.revalidate()
        if (finalSource.revision != sourceInventory.revision) return blocked("source_changed_during_seed")
        binding = current(id, generation)
        val finalLocal = contents.inventory(binding)
        requireCoherentLocal(binding, finalLocal)
        davCalendarConfiguredSetup(binding, finalLocal.calendar)
        // Every projection is checked again against the final local inventory before finishing.
        if (projections.any { !confirmed(binding, it, finalLocal) }) return blocked("unconfirmed_content")
        finalSource.revalidate()
        sourceInventory.revalidate()

        // The digest covers a fixed tag plus both revisions, so the same source and local
        // revisions always give the same seed revision.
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

    /*
     * Checks that decide whether an initial seed operation matches a binding and whether the
     * local calendar is coherent before the seed is accepted, plus the helper that builds a
     * blocked result.
     */
    private fun matches(
        operation: DavDeviceOperation,
        binding: DavDeviceBinding,
        projection: DavDeviceCalendarProjection,
        sameSchema: Boolean = true,
    ): Boolean = operation.generation == binding.generation &&
        operation.origin == DavDeviceOperationOrigin.INITIAL_SEED &&
        operation.kind == DavDeviceOperationKind.PULL_UPSERT &&
        (if (sameSchema) operation.payloadReference
        else
            DavDeviceCalendarWritePayload.decode(operation.payloadReference)
                .copy(schemaVersion = projection.schemaVersion)
                .encode()) == DavDeviceCalendarWritePayload.of(binding.source, projection).encode() &&
        calendarMailEtagIdentity(operation.expectedRemoteVersion) ==
        calendarMailEtagIdentity(projection.remoteVersion)

    /**
     * Mapped provider ids must equal the local event ids exactly, so an extra or missing local
     * event throws.
     */
    private fun requireCoherentLocal(
        binding: DavDeviceBinding,
        inventory: DavDeviceCalendarInventory,
    ) {
        require(binding.mappings.map { it.providerId }.toSet() ==
            inventory.events.map { it.id.toString() }.toSet()) {
            "Der Erstimport enthält nicht zugeordnete lokale Termine."
        }
        // getValue cannot miss here, because the set comparison above already passed.
        val events = inventory.events.associateBy { it.id.toString() }
        require(binding.mappings.all { mapping ->
            val event = events.getValue(mapping.providerId)
            event["dirty"] == "0" && event["deleted"] == "0" &&
                mapping.providerVersion ==
                davCalendarEventRevision(inventory, event)
        }) { "Lokale Änderungen verhindern den Abschluss der Erstübernahme." }
    }

    private fun confirmed(
        binding: DavDeviceBinding,
        projection: DavDeviceCalendarProjection,
        inventory: DavDeviceCalendarInventory,
    ): Boolean {
        // Compares mappings by their ETag identity, ordered by entity key.
        fun List<DavDeviceMapping>.confirmedNormalized(): List<DavDeviceMapping> = map { mapping ->
            mapping.copy(
                remoteVersion = calendarMailEtagIdentity(mapping.remoteVersion)
                    ?: error("Required value was null."),
            )
        }.sortedBy { it.entityKey }
        // Only the latest confirmed operation with the exact schema counts; without one the
        // projection is not confirmed.
        val operation = binding.operations.lastOrNull {
            it.state == DavDeviceOperationState.CONFIRMED &&
                matches(it, binding, projection)
        } ?: return false
        // Replays the confirmed write as if it were still dispatching to re-observe its result.
        val sealedBinding = binding.copy(operations = binding.operations.map {
            if (it.id == operation.id) operation.copy(state = DavDeviceOperationState.DISPATCHING) else it
        })
        // The projection is observed with the version the operation expected, not the one read
        // now.
        val confirmation = projection.copy(remoteVersion = operation.expectedRemoteVersion)
        val observation = observeDavDeviceCalendarWrite(
            sealedBinding,
            operation.copy(state = DavDeviceOperationState.DISPATCHING),
            confirmation,
            inventory,
        ) ?: return false
        // Mappings for this resource must equal the observed ones after ETag normalization and
        // sorting by entity key.
        return observation.mappings.confirmedNormalized() ==
            binding.mappings.filter { it.resourceId == projection.resourceId }.confirmedNormalized()
    }

    /**
     * blocked("unknown_outcome") yields the key "device.calendar.seed.unknown_outcome".
     */
    private fun blocked(reason: String): DavDeviceCalendarSeedResult.Blocked =
        DavDeviceCalendarSeedResult.Blocked("device.calendar.seed.$reason")
}
