/*
 * Builds, stages and runs a restore operation for a calendar reconnect import that is still
 * dispatching. prepare checks the old operation, snapshots the provider inventory, encodes kept
 * frames into a new PULL_UPSERT operation, dry-runs its batch and returns a proposal. stage
 * re-checks the binding and revision inside the bridge's calendar direction barrier and enqueues
 * the proposal's operation. run then runs a PREPARED operation or recovers a DISPATCHING one
 * through the bridge and reports whether it ended CONFIRMED.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Restores the kept frames of a pending reconnect import once the binding and calendar revision are confirmed unchanged. */
class DavDeviceCalendarPendingImportRestore(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter()
) {
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    /**
     * Acts only as a guard: require throws IllegalArgumentException unless device keys, support,
     * calendar permission, container readiness and provider all match.
     */
    private suspend fun owned(binding: DavDeviceBinding) {
        require(binding.source.deviceKey == deviceKey &&
            containers.supported &&
            containers.deviceKey == deviceKey &&
            containers.hasPermission(DavDeviceKind.CALENDAR))
        val state = containers.inspect(binding)
        require(state.ready && state.provider == binding.provider)
    }

    suspend fun prepare(id: String, previousId: String): DavCalendarPendingImportRestoreProposal =
        withContext(Dispatchers.Default) {
            val binding = requireNotNull(bindings.get(id))
            owned(binding)
            // single throws if previousId matches no operation or more than one.
            val old = binding.operations.single { it.id == previousId }
            require(old.state == DavDeviceOperationState.DISPATCHING &&
                davCalendarReconnectImportOperation(binding, old))
            val original = DavDeviceCalendarWritePayload.decode(old.payloadReference)
            val before = contents.inventory(binding)
            // The draft carries the restore marker with an empty before map, so the first
            // projection can pick the rows before any frames exist.
            val draft = original.copy(
                pendingRestore = DavCalendarPendingImportRestore(old.id, before.calendar.encode(), emptyMap())
            )
            var operation = DavDeviceOperation(
                newCalendarRecordId(),
                binding.generation,
                DavDeviceOperationKind.PULL_UPSERT,
                DavDeviceOperationOrigin.ADMINISTRATION,
                old.entityKey,
                draft.encode(),
                old.expectedRemoteVersion,
                before.revision
            )
            var projection = loadDavDeviceCalendarWriteProjection(operation, originals)
            // associate keys frames by row id string, so two rows with the same id keep only the
            // last frame.
            val frames = davCalendarImportRestoreRows(binding, operation, projection, before)
                .associate { it.id.toString() to encodeDavCalendarKeptFrame(davCalendarKeptFrame(before, it)) }
            val pendingRestore = requireNotNull(draft.pendingRestore)
            operation = operation.copy(payloadReference = original.copy(
                pendingRestore = pendingRestore.copy(before = frames)
            ).encode())
            // Reloaded because the payload now includes the frames, which the first projection did
            // not see.
            projection = loadDavDeviceCalendarWriteProjection(operation, originals)
            require(davCalendarImportRestoreCanStart(binding, operation))
            val prepared = operation.copy(state = DavDeviceOperationState.DISPATCHING)
            // Runs the batch against an unsaved copy of the binding with the operation appended as
            // DISPATCHING; its return value is not used here.
            prepareDavDeviceCalendarBatch(
                binding.copy(operations = binding.operations + prepared),
                prepared,
                projection,
                before
            )
            // A binding or revision change during the dry run throws DavDeviceBindingChanged
            // instead of returning a stale proposal.
            if (bindings.get(id) != binding) throw DavDeviceBindingChanged()
            val current = contents.inventory(binding)
            if (current.revision != before.revision) throw DavDeviceBindingChanged()
            DavCalendarPendingImportRestoreProposal(
                binding,
                operation,
                frames.values.map(::decodeDavCalendarKeptFrame),
                originals.load(original.original)
            )
        }

    suspend fun stage(proposal: DavCalendarPendingImportRestoreProposal): DavDeviceBinding =
        withContext(Dispatchers.Default) {
            bridge.calendarDirectionBarrier {
                val binding = proposal.binding
                owned(binding)
                val current = bindings.get(binding.id)
                if (current != binding) throw DavDeviceBindingChanged()
                val inventory = contents.inventory(binding)
                // The proposal's operation was built with before.revision, so any provider change
                // since prepare fails this check.
                if (inventory.revision != proposal.operation.expectedProviderVersion) throw DavDeviceBindingChanged()
                val prepared = binding.copy(operations = binding.operations + proposal.operation.copy(
                    state = DavDeviceOperationState.DISPATCHING
                ))
                // This is the appended DISPATCHING copy, while the projection below is loaded from
                // the proposal's own operation.
                val operation = prepared.operations.last()
                val projection = loadDavDeviceCalendarWriteProjection(
                    proposal.operation,
                    originals
                )
                prepareDavDeviceCalendarBatch(
                    prepared,
                    operation,
                    projection,
                    contents.inventory(binding)
                )
                // Enqueues the proposal's operation in its original state, not the DISPATCHING
                // copy used for the batch check.
                bridge.enqueue(binding, proposal.operation)
            }
        }

    suspend fun run(id: String, operationId: String): Boolean =
        withContext(Dispatchers.Default) {
            val binding = requireNotNull(bindings.get(id))
            require(binding.source.deviceKey == deviceKey)
            val operation = binding.operations.single { it.id == operationId }
            require(davCalendarImportRestoreOperation(binding, operation))
            // The lambda reloads the binding and reruns owned, so the executor checks current
            // ownership, not the binding read above.
            val executor = DavDeviceCalendarExecutor(originals, contents, writer) {
                val current = requireNotNull(bindings.get(id))
                owned(current)
            }
            // Any other state is skipped, so calling run again only reports the stored state.
            when (operation.state) {
                DavDeviceOperationState.PREPARED -> bridge.run(id, operation.id, executor)
                DavDeviceOperationState.DISPATCHING -> bridge.recover(id, operation.id, executor)
                else -> Unit
            }
            // Reads the stored binding again; single throws if the operation has vanished.
            val refreshed = requireNotNull(bindings.get(id))
            refreshed.operations.single { it.id == operation.id }.state == DavDeviceOperationState.CONFIRMED
        }
}
