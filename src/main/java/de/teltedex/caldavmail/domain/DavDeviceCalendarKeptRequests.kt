/*
 * Stages, reopens and cancels kept calendar requests held on a device binding, using optimistic
 * concurrency. The mutating paths run on Dispatchers.Default inside the bridge's calendar
 * direction barrier, re-read the stored binding and throw DavDeviceBindingChanged unless it equals
 * the caller's expected copy. They then write a copy with revision raised by one through
 * bindings.replace. stage and stagePresence both build a request and hand it to publish, while
 * reopen only reads.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DavDeviceCalendarKeptRequests(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val originals: CalendarOriginalDocuments,
) {
    /**
     * Built from the same bindings and deviceKey, so its barrier covers the bindings this class
     * mutates.
     */
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    suspend fun stage(
        expected: DavDeviceBinding,
        checkpoint: DavDeviceCalendarKeptCheckpoint,
        inventory: DavDeviceCalendarInventory,
        resource: CalDavResource,
        reference: CalendarOriginalReference,
    ): DavDeviceBinding = withContext(Dispatchers.Default) {
        bridge.calendarDirectionBarrier {
            require(expected.source.deviceKey == deviceKey)
            val current = bindings.get(expected.id)
            if (current != expected) throw DavDeviceBindingChanged()
            val request = checkpoint.request(
                expected,
                inventory,
                resource,
                reference,
                originals,
            )
            publish(expected, request)
        }
    }

    internal suspend fun stagePresence(
        expected: DavDeviceBinding,
        snapshot: DavDeviceCalendarKeptSnapshot,
        inventory: DavDeviceCalendarInventory,
    ): DavDeviceBinding = withContext(Dispatchers.Default) {
        bridge.calendarDirectionBarrier {
            // A non-null connection review is required, and a second keep for the same resourceId
            // is rejected.
            val operation = calendarConnectionReview(expected)
            require(
                operation != null &&
                    expected.calendarKeeps.none { it.snapshot.resourceId == snapshot.resourceId },
            )
            // Every field must match the current binding and inventory, so a snapshot taken
            // against an older generation, revision or calendar encoding fails with
            // IllegalArgumentException.
            require(
                snapshot.source == expected.source &&
                    snapshot.bindingId == expected.id &&
                    snapshot.generation == expected.generation &&
                    snapshot.calendarSignature == inventory.calendar.encode() &&
                    snapshot.localRevision == inventory.revision &&
                    snapshot.commonSignature ==
                    davCalendarKeptMappingSignature(expected, snapshot.resourceId),
            )
            // The return value is unused; any exception thrown here stops staging before anything
            // is written.
            loadDavCalendarKeptOriginal(expected, snapshot, originals)
            val request = DavDeviceCalendarKeptRequest(
                id = newCalendarRecordId(),
                snapshot = snapshot,
                nativeReminderIds = captureDavCalendarReminderIdentities(snapshot, inventory),
            )
            publish(expected, request)
        }
    }

    /**
     * Final compare-and-write shared by both staging paths. For example, revision 7 becomes 8 and
     * the request is appended after the existing keeps.
     */
    private suspend fun publish(
        expected: DavDeviceBinding,
        request: DavDeviceCalendarKeptRequest,
    ): DavDeviceBinding {
        require(expected.source.deviceKey == deviceKey)
        val current = bindings.get(expected.id)
        if (current != expected) throw DavDeviceBindingChanged()
        request.validate(expected)
        val binding = expected.copy(
            revision = expected.revision + 1L,
            calendarKeeps = expected.calendarKeeps + request,
        )
        return bindings.replace(expected, binding)
    }

    suspend fun reopen(
        binding: DavDeviceBinding,
        requestId: String,
        inventory: DavDeviceCalendarInventory,
    ): DavDeviceCalendarKeptCheckpoint = withContext(Dispatchers.Default) {
        // No barrier is taken here because nothing is written.
        require(binding.source.deviceKey == deviceKey)
        val current = bindings.get(binding.id)
        if (current != binding) throw DavDeviceBindingChanged()
        // single throws if no request, or more than one, has this id.
        val request = binding.calendarKeeps.single { it.id == requestId }
        DavDeviceCalendarKeptCheckpoint.restore(request.snapshot, binding, inventory, originals)
    }

    suspend fun cancel(
        expected: DavDeviceBinding,
        requestId: String,
    ): DavDeviceBinding = withContext(Dispatchers.Default) {
        bridge.calendarDirectionBarrier {
            // Cancelling is allowed while the binding is ACTIVE or while a connection review
            // exists.
            require(
                expected.source.deviceKey == deviceKey &&
                    (expected.phase == DavDevicePhase.ACTIVE || calendarConnectionReview(expected) != null),
            )
            // A missing id fails here as IllegalArgumentException, and the following single then
            // rejects duplicate ids.
            require(expected.calendarKeeps.any { it.id == requestId })
            val request = expected.calendarKeeps.single { it.id == requestId }
            // Requests already being dispatched or confirmed can no longer be withdrawn.
            require(request.state !in setOf(DavDeviceOperationState.DISPATCHING, DavDeviceOperationState.CONFIRMED))
            // Drops every keep with this id and bumps the revision, for example from 8 to 9.
            val binding = expected.copy(
                revision = expected.revision + 1L,
                calendarKeeps = expected.calendarKeeps.filterNot { it.id == requestId },
            )
            bindings.replace(expected, binding)
        }
    }
}
