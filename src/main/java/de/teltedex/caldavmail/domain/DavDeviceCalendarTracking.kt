/*
 * Runs calendar tracking operations for one device key through the DAV device bridge, one at a
 * time under a shared mutex and on the default dispatcher. resumePrepared reruns an operation
 * already in the PREPARED state. confirm reviews a local resource, builds a tracking-only
 * PULL_UPSERT operation, prepares its batch, enqueues it and runs it. Both paths build a
 * checkpoint guard first and return Blocked when it cannot be built. They then read the final
 * state back from the stored binding through outcome.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Resumes prepared DAV calendar tracking operations and confirms tracking-only local calendar changes. */
class DavDeviceCalendarTracking(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
    private val principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
        ::readDefaultDavCalendarPrincipal,
) {
    suspend fun resumePrepared(id: String, operationId: String): DavDeviceCalendarEchoResult =
        lock.withLock {
            withContext(Dispatchers.Default) {
                val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
                // single throws when no operation or more than one operation matches the id.
                val operation = binding.operations.single { it.id == operationId }
                // Any failed condition throws IllegalArgumentException, so only an active binding
                // of this device with a PREPARED operation of the current generation is resumed.
                require(binding.source.deviceKey == deviceKey && binding.phase == DavDevicePhase.ACTIVE &&
                    operation.generation == binding.generation &&
                    operation.state == DavDeviceOperationState.PREPARED &&
                    davCalendarTrackingRequest(binding, operation)
                )
                // A null guard means the principal changed, so the bridge is never run.
                val guard = checkpoint(binding, operation)
                    ?: return@withContext DavDeviceCalendarEchoResult.Blocked("device.calendar.principal_changed")
                DavDeviceBridge(bindings, deviceKey).run(id, operation.id,
                    DavDeviceCalendarExecutor(originals, contents, writer, guard))
                // The result is read back from the stored binding, not from the return value of
                // run.
                outcome(id, operation)
            }
        }

    /**
     * Returns Blocked while the resource has other pending local changes. Returns Complete without
     * writing when no reviewed event is tracking-only.
     */
    suspend fun confirm(id: String, generation: Long, resourceId: String): DavDeviceCalendarEchoResult =
        lock.withLock {
            withContext(Dispatchers.Default) {
                val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
                require(binding.source.deviceKey == deviceKey &&
                    binding.source.kind == DavDeviceKind.CALENDAR &&
                    binding.phase == DavDevicePhase.ACTIVE && binding.generation == generation)
                val inventory = contents.inventory(binding)
                val review = reviewDavDeviceCalendarLocalResource(binding, resourceId, inventory, originals)
                if (review.hasChanges) return@withContext DavDeviceCalendarEchoResult.Blocked("device.calendar.local_changes_pending")
                if (review.events.none { it.trackingOnly })
                    return@withContext DavDeviceCalendarEchoResult.Complete(binding)
                // Throws IllegalStateException when no confirmed source identity can be derived
                // from the review.
                val identity = requireNotNull(
                    davCalendarConfirmedSource(binding, resourceId, review.original, review.expectedRemoteVersion))
                val payload = DavDeviceCalendarWritePayload(binding.source, resourceId, identity.original,
                    identity.participantAddresses, trackingOnly = true, schemaVersion = identity.schemaVersion)
                // The operation records the review's expected remote version and the inventory
                // revision it was built against.
                val operation = DavDeviceOperation(newCalendarRecordId(), generation, DavDeviceOperationKind.PULL_UPSERT,
                    DavDeviceOperationOrigin.USER_CHANGE, davCalendarResourceKey(resourceId), payload.encode(),
                    review.expectedRemoteVersion, inventory.revision)
                val writeProjection = loadDavDeviceCalendarWriteProjection(operation, originals)
                val dispatching = operation.copy(state = DavDeviceOperationState.DISPATCHING)
                // The batch is prepared against a copy of the binding that already contains the
                // operation in DISPATCHING state. The stored binding is unchanged at this point.
                prepareDavDeviceCalendarBatch(binding.copy(operations = binding.operations + dispatching),
                    dispatching, writeProjection, inventory)
                // The guard is built after batch preparation but before enqueue, so a Blocked
                // result leaves nothing queued.
                val guard = checkpoint(binding, operation)
                    ?: return@withContext DavDeviceCalendarEchoResult.Blocked("device.calendar.principal_changed")
                val bridge = DavDeviceBridge(bindings, deviceKey)
                bridge.enqueue(binding, operation)
                bridge.run(id, operation.id,
                    DavDeviceCalendarExecutor(originals, contents, writer, guard))
                outcome(id, operation)
            }
        }

    private suspend fun checkpoint(binding: DavDeviceBinding, operation: DavDeviceOperation): (suspend () -> Unit)? {
        val payload = DavDeviceCalendarWritePayload.decode(operation.payloadReference)
        val identity = source.identity(binding.id, binding.generation, principalReader)
        if (!identity.permits(DavDeviceDirection.DAV_TO_DEVICE)) return null
        if (identity.mailboxAddresses.map { it.lowercase() }.toSet() !=
            payload.participantAddresses.map { it.lowercase() }.toSet()) return null
        val inventory = source.inventory(binding.id, binding.generation)
        identity.revalidate(); inventory.revalidate()
        return { identity.revalidate(); inventory.revalidate() }
    }

    private suspend fun outcome(id: String, operation: DavDeviceOperation): DavDeviceCalendarEchoResult {
        val current = bindings.get(id) ?: throw DavDeviceBindingChanged()
        val updated = current.operations.single { it.id == operation.id }
        // Any state other than CONFIRMED is Blocked. The binding's errorKey is used, or
        // unknown_outcome when it is empty.
        return if (updated.state == DavDeviceOperationState.CONFIRMED) DavDeviceCalendarEchoResult.Complete(current)
        else DavDeviceCalendarEchoResult.Blocked(
            current.errorKey.ifEmpty { "device.calendar.unknown_outcome" })
    }

    companion object {
        /**
         * The mutex lives in the companion object, so it serializes calls across every instance
         * and device key. Because Mutex is not reentrant, neither locked method may call the
         * other.
         */
        private val lock = Mutex()
    }
}
