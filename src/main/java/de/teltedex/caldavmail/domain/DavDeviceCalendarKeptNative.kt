/*
 * Carries one native calendar step of a kept calendar request through a device binding. dispatch
 * stores the step in the binding, applies the prepared native changes and passes the outcome to
 * finish. finish then confirms the step, marks it NOT_APPLIED or leaves it pending. Each public
 * entry point runs on Dispatchers.Default inside the bridge's calendarDirectionBarrier; dispatch
 * and finish take no barrier themselves. Every write to the shared binding goes through
 * bindings.replace with the revision raised by one.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DavDeviceCalendarKeptNative(
    internal val bindings: EncryptedDavDeviceBindings,
    internal val deviceKey: String,
    internal val source: DavDeviceCalendarSourceReader,
    internal val originals: CalendarOriginalDocuments,
    internal val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    internal val native: DavDeviceCalendarNativeTransactions = defaultDavDeviceCalendarNativeTransactions()
) {
    /**
     * Shared by all public entry points for their calendarDirectionBarrier.
     */
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    internal suspend fun dispatch(
        binding: DavDeviceBinding,
        request: DavDeviceCalendarKeptRequest,
        step: DavDeviceCalendarKeptNativeStep,
        inventory: DavDeviceCalendarInventory,
        checkSource: suspend () -> Unit
    ): DavDeviceBinding {
        val bindingId = binding.id
        val requested = request.copy(nativeStep = step)
        // Only the keep whose id matches the request gets the new step; the other keeps pass
        // through unchanged.
        val keeps = binding.calendarKeeps.map { item ->
            if (item.id == request.id) requested else item
        }
        val projected = binding.copy(calendarKeeps = keeps)
        // Changes are prepared from the projected binding before anything is stored, so a failure
        // here leaves the stored binding untouched.
        val nativeChanges = prepareDavDeviceCalendarKeptNativeChanges(
            projected,
            requested,
            inventory,
            originals
        )
        checkSource()
        // The step is stored before the device is touched, so finish can later find it by request
        // id in the stored binding.
        val current = bindings.replace(binding, projected.copy(revision = binding.revision + 1L))
        // A binding or source change seen after storing but before applying rejects the step
        // without any device write; finish then marks it NOT_APPLIED.
        try {
            checkSource()
        } catch (_: DavDeviceBindingChanged) {
            return finish(bindingId, requested, after = null, preconditionRejected = true)
        } catch (_: DavDeviceCalendarSourceChanged) {
            return finish(bindingId, requested, after = null, preconditionRejected = true)
        }
        return try {
            val after = native.apply(current, inventory, nativeChanges)
            finish(bindingId, requested, after)
        } catch (_: DavDeviceCalendarWritePreconditionChanged) {
            finish(bindingId, requested, after = null, preconditionRejected = true)
        } catch (_: DavDeviceCalendarWriteRolledBack) {
            finish(bindingId, requested, after = null, preconditionRejected = true)
        }
    }

    suspend fun recover(id: String, requestId: String): DavDeviceBinding =
        withContext(Dispatchers.Default) {
            bridge.calendarDirectionBarrier {
                recoverObservedBinding(id, requestId)
            }
        }

    suspend fun acknowledgeRecreation(
        id: String,
        operationId: String
    ): DavDeviceBinding = withContext(Dispatchers.Default) {
        bridge.calendarDirectionBarrier {
            // The acknowledgement is built as a lambda object bound to this instance and invoked
            // at once, inside the barrier.
            AcknowledgeRecreationLambda(
                this@DavDeviceCalendarKeptNative,
                id,
                operationId
            )()
        }
    }

    suspend fun confirmAccepted(
        proposal: DavCalendarPresenceProposal,
        restoreRemote: Boolean = false
    ): DavDeviceBinding = withContext(Dispatchers.Default) {
        bridge.calendarDirectionBarrier {
            confirmAcceptedBinding(
                proposal,
                restoreRemote
            )
        }
    }

    suspend fun confirmObserved(
        observation: DavDeviceCalendarKeptObservation
    ): DavDeviceBinding = withContext(Dispatchers.Default) {
        bridge.calendarDirectionBarrier {
            confirmObservedBinding(observation)
        }
    }

    /**
     * Settles a stored step from the outcome of a native write and returns the binding as stored
     * afterwards.
     */
    internal suspend fun finish(
        bindingId: String,
        transition: DavDeviceCalendarKeptRequest,
        after: DavDeviceCalendarInventory?,
        preconditionRejected: Boolean = false
    ): DavDeviceBinding {
        // Retries from a fresh read whenever the stored binding changed concurrently.
        while (true) {
            // A missing binding, or a keep that is missing or duplicated, throws instead of
            // counting as a rejection.
            val current = requireNotNull(bindings.get(bindingId))
            val request = current.calendarKeeps.single { it.id == transition.id }
            val storedStep = requireNotNull(request.nativeStep)
            // An already confirmed step is returned as is, so repeating finish for the same
            // request changes nothing.
            if (storedStep.state == DavDeviceOperationState.CONFIRMED) return current
            // The stored request, including its step, must equal the one dispatched, or
            // IllegalArgumentException is thrown.
            require(request == transition)
            val confirmed = after != null &&
                observeDavDeviceCalendarKeptNative(current, request, after)
            // && binds tighter than ||, so no device operation is required either when metadata is
            // accepted with no local presence and no local frames, or when source absence is
            // acknowledged.
            val noRequiredOperation = storedStep.metadataAcceptance &&
                !storedStep.checkpoint.localPresent &&
                storedStep.checkpoint.localFrames.isEmpty() ||
                storedStep.sourceAbsenceAcknowledgement
            // Example: after is null and preconditionRejected is false, so confirmed is false; the
            // step is rejected only if noRequiredOperation holds, otherwise it is ambiguous and
            // returned unchanged, still pending.
            val rejected = preconditionRejected || !confirmed && noRequiredOperation
            val ambiguous = !rejected && !confirmed
            if (ambiguous) return current
            // If either load throws, nothing below is written.
            originals.load(request.snapshot.remoteOriginal)
            originals.load(storedStep.checkpoint.remoteOriginal)
            val userOperation = current.operations.singleOrNull {
                it.id == storedStep.stepId
            }
            val reconnectReplacement = userOperation != null &&
                davCalendarReconnectUpdateOperation(current, userOperation)
            // Review steps, recreations and reconnect replacements are also checked by
            // proveKeptSource against the snapshot the observed insertions would produce, before
            // any new state is built.
            if (confirmed && (storedStep.reviewStep ||
                storedStep.recreationOperationId.isNotEmpty() || reconnectReplacement)
            ) {
                val insertions = requireNotNull(
                    observeDavCalendarKeptInsertions(
                        storedStep,
                        after!!
                    )
                )
                val customized = storedStep.copy(created = insertions)
                val expected = customized.acceptedSnapshot()
                proveKeptSource(
                    current,
                    request,
                    after,
                    originals,
                    acceptedRows = true,
                    acceptedSnapshot = expected,
                    inactiveReviewProof = storedStep.recreationOperationId.isNotEmpty() ||
                        reconnectReplacement
                )
            }
            // Reaching the else branch means confirmed was true, so after is non-null here.
            val completedStep = if (rejected) null else {
                val insertions = requireNotNull(
                    observeDavCalendarKeptInsertions(
                        storedStep,
                        requireNotNull(after)
                    )
                )
                storedStep.copy(
                    state = DavDeviceOperationState.CONFIRMED,
                    created = insertions
                )
            }
            val updated = if (rejected) {
                request.copy(
                    nativeStep = storedStep.copy(
                        state = DavDeviceOperationState.NOT_APPLIED
                    )
                )
            } else {
                // A confirmed step records the inventory revision as confirmedVersion and appends
                // its stepId to completedTransfers.
                request.copy(
                    snapshot = completedStep!!.acceptedSnapshot(),
                    nativeVersion = storedStep.nativeVersion,
                    confirmedVersion = after!!.revision,
                    completedTransfers = request.completedTransfers +
                            storedStep.stepId,
                    nativeStep = completedStep,
                    nativeReminderIds = confirmedDavCalendarKeptReminderIdentities(
                        current,
                        completedStep,
                        after
                    )
                )
            }
            // When replace throws DavDeviceBindingChanged, the loop rereads and decides again,
            // returning early if the step was confirmed meanwhile.
            try {
                return bindings.replace(
                    current,
                    current.copy(
                        revision = current.revision + 1L,
                        calendarKeeps = current.calendarKeeps.map { item ->
                            if (item.id == updated.id) updated else item
                        }
                    )
                )
            } catch (_: DavDeviceBindingChanged) {
            }
        }
    }

    /**
     * pushId is passed unchanged to confirmBinding within the barrier.
     */
    suspend fun confirm(id: String, pushId: String): DavDeviceBinding =
        withContext(Dispatchers.Default) {
            bridge.calendarDirectionBarrier {
                confirmBinding(id, pushId)
            }
        }
}
