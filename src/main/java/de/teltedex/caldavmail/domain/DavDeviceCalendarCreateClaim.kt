/*
 * Records a pull upsert for a confirmed device calendar create, and reports whether the create
 * claim is complete. acknowledge holds one mutex shared by all instances while it checks the
 * binding and create payload and returns early if the claim is already complete. Otherwise it
 * recovers in-flight linked writes, then runs or suspends prepared ones. Last, it enqueues and
 * runs a new upsert built from the create result.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DavDeviceCalendarCreateClaim(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents,
    private val writer: DavDeviceCalendarWriter,
) {
    /**
     * The mutex lives in the companion object, so acknowledge calls on every instance run one at a
     * time, whatever the device.
     */
    companion object { private val lock = Mutex() }
    private val bridge = DavDeviceBridge(bindings, device)
    private val executor = DavDeviceCalendarExecutor(originals, contents, writer)
    /**
     * Throws IllegalArgumentException when the binding is missing or belongs to another device or
     * kind.
     */
    private suspend fun current(id: String): DavDeviceBinding = requireNotNull(bindings.get(id)).also { require(it.source.deviceKey == device && it.source.kind == DavDeviceKind.CALENDAR) }

    suspend fun acknowledge(id: String, createId: String): Boolean { return lock.withLock {
        var binding = current(id)
        val create = binding.operations.single { it.id == createId }; require(create.kind == DavDeviceOperationKind.PUSH_CREATE && create.state == DavDeviceOperationState.CONFIRMED)
        val payload = DavDeviceCalendarCreatePayload.decode(create.payloadReference); require(payload.recreation == null) { "device.calendar.recreation.native_confirmation_pending" }
        val source = payload.source; require(source == binding.source && payload.result != null)
        if (davCalendarCreateClaimCompleted(binding, createId)) return true
        require(binding.phase in setOf(DavDevicePhase.ACTIVE, DavDevicePhase.STOPPING, DavDevicePhase.SWITCHING))
        // Linked upserts are found by the createOperationId in their decoded payload.
        val pending = binding.operations.filter { it.kind == DavDeviceOperationKind.PULL_UPSERT && DavDeviceCalendarWritePayload.decode(it.payloadReference).createOperationId == createId }
        for (operation in pending.filter { it.state == DavDeviceOperationState.DISPATCHING }) {
            // If recovery fails, acknowledge returns false and leaves the remaining pending writes
            // untouched.
            if (!bridge.recover(id, operation.id, executor)) return false
            binding = current(id); if (davCalendarCreateClaimCompleted(binding, createId)) return true
        }
        for (operation in pending.filter { it.state == DavDeviceOperationState.PREPARED }) {
            val latest = current(id); binding = latest
            val actual = binding.operations.single { it.id == operation.id }
            // Only the first dispatchable prepared write runs, and its completion result is
            // returned at once.
            if (actual.canDispatch(binding)) { bridge.run(id, operation.id, executor); return davCalendarCreateClaimCompleted(current(id), createId) }
            // A prepared write that can no longer be dispatched is parked as suspended.
            bindings.replace(binding, binding.copy(revision = binding.revision + 1, operations = binding.operations.map { if (it.id == operation.id) it.copy(state = DavDeviceOperationState.SUSPENDED) else it }))
        }
        // Re-read because suspending writes replaced the binding with a higher revision.
        binding = current(id)
        val inventory = contents.inventory(binding)
        val recordId = newCalendarRecordId(); val writePayload = DavDeviceCalendarWritePayload(binding.source, payload.resourceId, payload.result, payload.participantAddresses, createOperationId = createId)
        val operation = DavDeviceOperation(recordId, binding.generation, DavDeviceOperationKind.PULL_UPSERT, DavDeviceOperationOrigin.ADMINISTRATION, create.entityKey, writePayload.encode(), payload.resultVersion, inventory.revision)
        val started = operation.copy(state = DavDeviceOperationState.DISPATCHING)
        // Preparation sees the binding with the started operation appended, before the operation
        // is enqueued.
        loadDavDeviceCalendarWriteProjection(operation, originals).also { prepareDavDeviceCalendarBatch(binding.copy(operations = binding.operations + started), started, it, inventory) }
        // enqueue and run refer to the same record id, so run executes the operation just queued.
        bridge.enqueue(binding, operation); bridge.run(id, started.id, executor)
        return davCalendarCreateClaimCompleted(current(id), createId)
    } }
}
