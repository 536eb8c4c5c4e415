/*
 * Confirms a pending calendar keep request by writing a batch to the device calendar and recording
 * the outcome in the stored binding. The public entry points, confirm and recover, run on
 * Dispatchers.Default inside bridge.calendarDirectionBarrier. confirm first stores the request as
 * DISPATCHING, together with the inventory revision read before the write. It then applies and
 * verifies the batch and settles the request as CONFIRMED or NOT_APPLIED through finish. recover
 * settles a request left in DISPATCHING by inspecting what the writer actually left on the device.
 * Each store is a bindings.replace against the copy just read, with the revision raised by one.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public class DavDeviceCalendarKeepConfirmation(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarKeepWriter = defaultDavDeviceCalendarKeepWriter(),
) {
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    /**
     * Compare-and-swap loop: it reloads the binding after each DavDeviceBindingChanged from
     * replace and tries again. It returns at once if the request is already CONFIRMED. Only a
     * confirmation recomputes operations, via davCalendarKeepRetainedOperations.
     */
    private suspend fun finish(
        started: DavDeviceCalendarKeptRequest,
        bindingId: String,
        state: DavDeviceOperationState,
        version: String = "",
        error: String = "",
    ): DavDeviceBinding {
        var found = bindings.get(bindingId)
        while (true) {
            val current = found ?: throw DavDeviceBindingChanged()
            val request = current.calendarKeeps.single { it.id == started.id }
            if (request.state == DavDeviceOperationState.CONFIRMED) return current
            // If the stored request no longer equals the DISPATCHING copy this call started with,
            // another writer has taken it over, so the loop gives up rather than overwrite it.
            if (request != started) throw DavDeviceBindingChanged()
            val next = request.copy(state = state, confirmedVersion = version, errorKey = error)
            val operations = if (state == DavDeviceOperationState.CONFIRMED) {
                davCalendarKeepRetainedOperations(current, request)
            } else current.operations
            try {
                return bindings.replace(current, current.copy(
                    revision = current.revision + 1L, operations = operations,
                    calendarKeeps = current.calendarKeeps.map {
                        if (it.id == request.id) next else it
                    },
                ))
            } catch (changed: DavDeviceBindingChanged) {
                // Concurrent update: reload the binding and retry.
                found = bindings.get(bindingId)
            }
        }
    }

    /**
     * Expects the caller to hold the barrier and the request to be DISPATCHING. It returns true
     * when an outcome was recorded and false when the request is left DISPATCHING.
     */
    private suspend fun recoverLocked(binding: DavDeviceBinding, request: DavDeviceCalendarKeptRequest): Boolean {
        require(binding.source.deviceKey == deviceKey && request.state == DavDeviceOperationState.DISPATCHING)
        val after = writer.inspect(binding, request)
        if (after == null || !observeDavDeviceCalendarKeep(binding, request, after)) {
            // An unobserved write can only be ruled out as harmless when the snapshot had no local
            // entry and no local frames; otherwise the state stays undecided.
            if (!request.snapshot.localPresent && request.snapshot.localFrames.isEmpty()) {
                finish(request, binding.id, DavDeviceOperationState.NOT_APPLIED,
                    error = "device.calendar.version_changed")
                return true
            }
            return false
        }
        proveKeptSource(binding, request, after, originals, acceptedRows = true)
        finish(request, binding.id, DavDeviceOperationState.CONFIRMED, version = after.revision)
        return true
    }

    public suspend fun recover(id: String, requestId: String): Boolean =
        withContext(Dispatchers.Default) {
            bridge.calendarDirectionBarrier {
                val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
                val request = binding.calendarKeeps.single { it.id == requestId }
                if (request.state == DavDeviceOperationState.CONFIRMED) true
                else recoverLocked(binding, request)
            }
        }

    public suspend fun confirm(
        id: String,
        requestId: String,
    ): DavDeviceBinding = withContext(Dispatchers.Default) {
        bridge.calendarDirectionBarrier {
            val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
            require(binding.source.deviceKey == deviceKey)
            val request = binding.calendarKeeps.single { it.id == requestId }
            if (request.state == DavDeviceOperationState.CONFIRMED) return@calendarDirectionBarrier binding
            if (request.state == DavDeviceOperationState.DISPATCHING) {
                recoverLocked(binding, request)
                // Reloads the binding because recoverLocked may have replaced it.
                return@calendarDirectionBarrier checkNotNull(bindings.get(id))
            }
            // The checkpoint is taken before the inventory read, so any source change after that
            // point fails checkSource.
            val checkSource = source.localCheckpoint(id, binding.generation)
            val before = contents.inventory(binding)
            val started = request.copy(
                state = DavDeviceOperationState.DISPATCHING,
                nativeVersion = before.revision,
                confirmedVersion = "",
                errorKey = "",
            )
            val bindingView = binding.copy(calendarKeeps = binding.calendarKeeps.map {
                if (it.id == request.id) started else it
            })
            // Prepares against the unsaved view first, so a batch that cannot be built throws
            // before DISPATCHING is stored.
            prepareDavDeviceCalendarKeepBatch(bindingView, started, before, originals)
            checkSource()
            // Persisting DISPATCHING before the write leaves a state that recover can settle if
            // the process stops mid-write.
            val dispatched = bindings.replace(binding, bindingView.copy(revision = binding.revision + 1L))
            // A source change seen after dispatch but before any write is recorded as not applied.
            try {
                checkSource()
            } catch (changed: DavDeviceCalendarSourceChanged) {
                return@calendarDirectionBarrier finish(started, id,
                    DavDeviceOperationState.NOT_APPLIED, error = "device.calendar.source_changed")
            } catch (changed: DavDeviceBindingChanged) {
                return@calendarDirectionBarrier finish(started, id,
                    DavDeviceOperationState.NOT_APPLIED, error = "device.calendar.source_changed")
            }
            try {
                // Rebuilds the batch from the stored binding, whose revision differs from the
                // view's.
                val batch = prepareDavDeviceCalendarKeepBatch(dispatched, started, before, originals)
                val after = writer.apply(batch)
                // A failed check throws an uncaught IllegalStateException, so the request stays
                // DISPATCHING for recover to settle later.
                check(observeDavDeviceCalendarKeep(dispatched, started, after))
                proveKeptSource(dispatched, started, after, originals, acceptedRows = true)
                finish(started, id, DavDeviceOperationState.CONFIRMED, version = after.revision)
            } catch (changed: DavDeviceCalendarWritePreconditionChanged) {
                finish(started, id, DavDeviceOperationState.NOT_APPLIED,
                    error = "device.calendar.version_changed")
            } catch (back: DavDeviceCalendarWriteRolledBack) {
                finish(started, id, DavDeviceOperationState.NOT_APPLIED,
                    error = "device.calendar.batch_rolled_back")
            }
        }
    }
}
