/*
 * Writes the result of a confirmed calendar push back to the device as a PULL_UPSERT echo, run or
 * recovered through a DavDeviceBridge. acknowledge checks the binding and its parent push, returns
 * early when an echo already exists or a gate blocks it, and otherwise builds and enqueues a new
 * echo or resumes the latest one. recover resumes one echo operation by id. Both hold a single
 * class-wide Mutex and report through outcome, which rereads the stored binding after the bridge
 * has acted.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Echo-pull takes the calendar snapshot produced by a confirmed push and writes it back to the
 * device as a PULL_UPSERT operation, run or recovered through the device bridge by its stable id.
 */
internal class DavDeviceCalendarEcho(
    private val bindings: EncryptedDavDeviceBindings, private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader, private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
) {
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    /**
     * Echoes the push pushOperationId at most once; a second call for the same push returns
     * Complete from the retained-echo check below.
     */
    suspend fun acknowledge(bindingId: String, generation: Long, pushOperationId: String): DavDeviceCalendarEchoResult = echoLock.withLock { withContext(Dispatchers.Default) {
        // The lambda throws DavDeviceBindingChanged itself, so a missing binding never raises
        // requireNotNull's own exception.
        var binding = requireNotNull(bindings.get(bindingId)) { throw DavDeviceBindingChanged() }
        // Any generation or phase mismatch fails with IllegalArgumentException rather than a
        // Blocked result.
        require(binding.source.deviceKey == deviceKey && binding.source.kind == DavDeviceKind.CALENDAR && binding.generation == generation && binding.phase == DavDevicePhase.ACTIVE)
        val push = binding.operations.single { it.id == pushOperationId }
        require(push.kind == DavDeviceOperationKind.PUSH_UPSERT && push.state == DavDeviceOperationState.CONFIRMED)
        val parent = DavDeviceCalendarPushPayload.decode(push.payloadReference)
        require(parent.source == binding.source && parent.result != null)
        if (parent.reply?.handoffPending == true) return@withContext DavDeviceCalendarEchoResult.Blocked("device.calendar.reply_handoff_pending")
        // Retained echoes matched by pushOperationId make repeated calls idempotent.
        if (binding.operations.any { davCalendarEchoRetained(binding, it) && DavDeviceCalendarWritePayload.decode(it.payloadReference).pushOperationId == pushOperationId }) return@withContext DavDeviceCalendarEchoResult.Complete(binding)
        if (parent.keepRequestId.isNotEmpty()) return@withContext DavDeviceCalendarEchoResult.Blocked("device.calendar.kept_transfer_required")
        if (parent.nativeFields == null) return@withContext DavDeviceCalendarEchoResult.Blocked("device.calendar.echo_snapshot_metadata_missing")
        val existing = binding.operations.filter { it.kind == DavDeviceOperationKind.PULL_UPSERT && DavDeviceCalendarWritePayload.decode(it.payloadReference).pushOperationId == pushOperationId }
        val latest = existing.lastOrNull()
        if (latest?.state == DavDeviceOperationState.CONFIRMED) return@withContext outcome(bindingId, latest.id)
        // A NOT_APPLIED echo whose binding error is version_changed or batch_rolled_back is
        // dropped, so a fresh echo is built; any other latest echo is kept and resumed.
        var pending = latest?.takeUnless { it.state == DavDeviceOperationState.NOT_APPLIED && binding.errorKey in setOf("device.calendar.version_changed", "device.calendar.batch_rolled_back") }
        // The checkpoint is read up front but is only handed to the executor on the
        // not-yet-dispatched path.
        val checkpoint = source.localCheckpoint(bindingId, generation)
        // Dispatching rows are recovered by their stable id; only a not-yet-dispatched input needs the current checkpoint.
        if (pending?.state != DavDeviceOperationState.DISPATCHING) {
            // pending?.state is null when there is no echo, and let then yields false; any state
            // except PREPARED here blocks until an explicit retry.
            if (pending?.state.let { it != null && it != DavDeviceOperationState.PREPARED }) return@withContext DavDeviceCalendarEchoResult.Blocked("device.calendar.echo_explicit_retry")
            if (pending == null) {
                // Every other operation must be confirmed or settled; only NOT_APPLIED echoes of
                // this same push are tolerated.
                require(binding.operations.none { it.state != DavDeviceOperationState.CONFIRMED && !davCalendarOperationSettled(binding, it) && (it.state != DavDeviceOperationState.NOT_APPLIED || davCalendarEchoParent(binding, it) == null || DavDeviceCalendarWritePayload.decode(it.payloadReference).pushOperationId != pushOperationId) })
                val inventory = contents.inventory(binding)
                // Runs after the inventory read, so the revision stored in the new operation comes
                // from before this call.
                checkpoint()
                // The payload records pushOperationId, which the matches above use to find this
                // echo later.
                pending = DavDeviceOperation(newCalendarRecordId(), generation, DavDeviceOperationKind.PULL_UPSERT, DavDeviceOperationOrigin.USER_CHANGE, davCalendarResourceKey(parent.resourceId),
                    DavDeviceCalendarWritePayload(binding.source, parent.resourceId, parent.result, parent.participantAddresses, pushOperationId, schemaVersion = parent.schemaVersion).encode(),
                    parent.resultVersion, inventory.revision)
                // binding is replaced by the value enqueue returns, which holds the new operation.
                val created = pending; binding = bridge.enqueue(binding, created)
            }
            bridge.run(bindingId, pending.id, DavDeviceCalendarExecutor(originals, contents, writer, checkpoint))
            return@withContext outcome(bindingId, pending.id)
        }
        // Recovery builds its executor without the checkpoint.
        bridge.recover(bindingId, pending.id, DavDeviceCalendarExecutor(originals, contents, writer))
        outcome(bindingId, pending.id)
    } }

    suspend fun recover(bindingId: String, operationId: String): DavDeviceCalendarEchoResult = echoLock.withLock { withContext(Dispatchers.Default) {
        val binding = requireNotNull(bindings.get(bindingId)) { throw DavDeviceBindingChanged() }
        // Only operations that davCalendarEchoParent links to a parent push may be recovered; any
        // other id fails the require.
        require(binding.source.deviceKey == deviceKey && davCalendarEchoParent(binding, binding.operations.single { it.id == operationId }) != null)
        bridge.recover(bindingId, operationId, DavDeviceCalendarExecutor(originals, contents, writer)); outcome(bindingId, operationId)
    } }

    /**
     * Rereads the binding from storage and maps a non-confirmed operation to its error key, or to
     * echo_unknown when that key is empty.
     */
    private suspend fun outcome(id: String, operationId: String): DavDeviceCalendarEchoResult { val binding = requireNotNull(bindings.get(id)) { throw DavDeviceBindingChanged() }; val op = binding.operations.single { it.id == operationId }; return if (op.state == DavDeviceOperationState.CONFIRMED) DavDeviceCalendarEchoResult.Complete(binding) else DavDeviceCalendarEchoResult.Blocked(binding.errorKey.ifEmpty { "device.calendar.echo_unknown" }) }
    /**
     * One lock on the companion object, shared by every instance, so no two echo calls overlap.
     */
    private companion object { private val echoLock = Mutex() }
}
