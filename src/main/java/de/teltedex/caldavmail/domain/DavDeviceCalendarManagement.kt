/*
 * Stops calendar bindings of one device in two stages: a stop request is recorded on each binding,
 * and then every unfinished operation is driven to a settled state before the stop is finished.
 * stop and stopAccount call requestStop first, which updates the phase and stop action through the
 * bindings store or the bridge. They then call completeStop, which resumes interrupted imports,
 * keep confirmations, native keep steps, dispatching operations, client replies and reconnect
 * updates, in that order. Recovery can replace a binding, so completeStop reads the binding from
 * the store again between stages. A false result means some step is still pending and the stop has
 * to be completed by a later call.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds one device's collaborators; remoteFactory and outbox default to null and are only passed
 * on to the push helpers built in completeStop.
 */
class DavDeviceCalendarManagement(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    private val originals: CalendarOriginalDocuments = CalendarOriginalDocuments(
        platformSecureTextStorage(),
    ),
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
    private val source: DavDeviceCalendarSourceReader =
        DavDeviceCalendarSourceReader(bindings, deviceKey),
    private val remoteFactory: (suspend (
        DavDeviceBinding,
        DavDeviceOperation,
    ) -> DavDeviceCalendarRemote)? = null,
    private val transactions: DavDeviceCalendarNativeTransactions =
        defaultDavDeviceCalendarNativeTransactions(),
    private val outbox: MailOutbox? = null,
) {
    /**
     * Shares the same store and device key; performs the phase changes and drives container and
     * bridge-executed operations.
     */
    private val bridge = DavDeviceBridge(bindings, deviceKey)
    /**
     * One executor, with a fixed name and color, is used for CREATE_CONTAINER recovery,
     * DELETE_CONTAINER resumption and finishStop.
     */
    private val administration = DavDeviceContainerExecutor(
        containers = containers,
        displayName = "DAV Kalender",
        color = 0xFF224466.toInt(),
        configuration = defaultDavDeviceCalendarConfiguration(),
    )

    /**
     * Records and then completes the stop in one call on the Default dispatcher, returning
     * completeStop's result.
     */
    suspend fun stop(
        id: String,
        action: DavDeviceStopAction,
        confirmedDeletion: Boolean = false,
    ): Boolean = withContext(Dispatchers.Default) {
        requestStop(id, action, confirmedDeletion)
        completeStop(id)
    }

    suspend fun stopAccount(
        accountKey: String,
        action: DavDeviceStopAction,
        confirmedDeletion: Boolean = false,
    ): Boolean = withContext(Dispatchers.Default) {
        // The kind is checked first, so calendarConnectionSource is only evaluated for calendar
        // bindings.
        val selected = bindings.list(deviceKey).filter { binding ->
            binding.source.kind == DavDeviceKind.CALENDAR &&
                calendarConnectionSource(binding).accountKey == accountKey
        }
        // Every request is recorded before any completion starts, so all selected bindings are
        // STOPPING before the slower recovery work begins.
        selected.forEach { binding ->
            requestStop(binding.id, action, confirmedDeletion)
        }
        // Completion continues after a binding fails, and the result is true only if all of them
        // completed; an empty selection yields true.
        var completed = true
        selected.forEach { binding ->
            if (!completeStop(binding.id)) completed = false
        }
        completed
    }

    private suspend fun requestStop(
        id: String,
        action: DavDeviceStopAction,
        confirmedDeletion: Boolean,
    ) {
        // An unknown id is ignored, while a binding of another device or kind makes require throw
        // IllegalArgumentException.
        val binding = bindings.get(id) ?: return
        require(
            binding.source.deviceKey == deviceKey &&
                binding.source.kind == DavDeviceKind.CALENDAR,
        )
        // A detached binding with KEEP needs no change; a detached binding with DELETE still goes
        // on.
        if (binding.phase == DavDevicePhase.DETACHED &&
            action == DavDeviceStopAction.KEEP
        ) {
            return
        }
        // Keeping is only possible once a provider exists or a container creation is in flight.
        val effectiveAction = if ((action == DavDeviceStopAction.KEEP &&
                    binding.provider == null && binding.operations.none { operation ->
                        operation.kind == DavDeviceOperationKind.CREATE_CONTAINER &&
                            operation.state == DavDeviceOperationState.DISPATCHING
                    })
        ) {
            DavDeviceStopAction.DELETE
        } else {
            action
        }
        if (binding.phase == DavDevicePhase.STOPPING) {
            // An action already being stopped may stay the same or move from KEEP to DELETE with
            // confirmedDeletion; for example, stored DELETE with requested KEEP throws.
            require(
                binding.stopAction == effectiveAction ||
                    (confirmedDeletion &&
                        binding.stopAction == DavDeviceStopAction.KEEP &&
                        effectiveAction == DavDeviceStopAction.DELETE),
            )
            if (binding.stopAction == effectiveAction) return
            // The escalated action is stored with the revision raised by one.
            bindings.replace(
                binding,
                binding.copy(revision = binding.revision + 1, stopAction = effectiveAction),
            )
        } else {
            // Bindings not yet stopping enter the stop through the bridge with the effective
            // action.
            bridge.requestStop(binding, effectiveAction)
        }
    }

    /**
     * Returns true if the binding is gone or detached and false if a step is still pending;
     * otherwise it returns the result of bridge.finishStop.
     */
    private suspend fun completeStop(id: String): Boolean {
        val initial = bindings.get(id) ?: return true
        if (initial.phase == DavDevicePhase.DETACHED) return true
        // Calling this on a binding that never had a stop requested makes require throw.
        require(
            initial.phase == DavDevicePhase.STOPPING &&
                initial.source.deviceKey == deviceKey,
        )

        // Interrupted import restores run first, each with a new helper, and the first one that
        // does not resume ends completion with false.
        initial.operations.filter { operation ->
            operation.state in setOf(
                DavDeviceOperationState.PREPARED,
                DavDeviceOperationState.DISPATCHING,
            ) && davCalendarImportRestoreOperation(initial, operation)
        }.forEach { pendingImport ->
            val resumed = DavDeviceCalendarPendingImportRestore(
                bindings = bindings,
                deviceKey = deviceKey,
                originals = originals,
                contents = contents,
                containers = containers,
                writer = writer,
            ).run(id, pendingImport.id)
            if (!resumed) return false
        }

        // Read again because a restore may have replaced or removed the binding.
        val binding = bindings.get(id) ?: return true
        binding.calendarKeeps.filter { keep ->
            keep.state == DavDeviceOperationState.DISPATCHING
        }.forEach { keep ->
            val recovered = DavDeviceCalendarKeepConfirmation(
                bindings = bindings,
                deviceKey = deviceKey,
                source = source,
                originals = originals,
                contents = contents,
            ).recover(id, keep.id)
            if (!recovered) return false
        }
        // The binding is required to still exist after keep recovery; requireNotNull throws
        // otherwise.
        val preparedBinding = requireNotNull(bindings.get(id))
        preparedBinding.calendarKeeps.filter { keep ->
            keep.nativeStep?.state == DavDeviceOperationState.DISPATCHING
        }.forEach { keep ->
            val result = DavDeviceCalendarKeptNative(
                bindings = bindings,
                deviceKey = deviceKey,
                source = source,
                originals = originals,
                contents = contents,
                native = transactions,
            ).recover(id, keep.id)
            // A native step still DISPATCHING after recovery counts as pending; single throws if
            // the keep id is missing or duplicated.
            if (result.calendarKeeps.single { it.id == keep.id }.nativeStep?.state ==
                DavDeviceOperationState.DISPATCHING
            ) return false
        }

        // These helpers are built once and shared by the dispatching loop and the later reply and
        // reconnect steps.
        val pull = DavDeviceCalendarExecutor(
            originals = originals,
            contents = contents,
            writer = writer,
        )
        val push = DavDeviceCalendarPush(
            bindings = bindings,
            deviceKey = deviceKey,
            source = source,
            originals = originals,
            contents = contents,
            remoteFactory = remoteFactory,
            outbox = outbox,
        )
        val pushDeletion = DavDeviceCalendarPushDelete(
            bindings = bindings,
            device = deviceKey,
            source = source,
            originals = originals,
            contents = contents,
            transactions = transactions,
            containers = containers,
            remoteFactory = remoteFactory,
        )
        val pushCreation = DavDeviceCalendarCreate(
            bindings = bindings,
            device = deviceKey,
            source = source,
            originals = originals,
            contents = contents,
            writer = writer,
            principalReader = ::readDefaultDavCalendarPrincipal,
            transactions = transactions,
            remoteFactory = remoteFactory,
        )
        val following = DavDeviceCalendarFollowing(
            bindings = bindings,
            device = deviceKey,
            source = source,
            originals = originals,
            contents = contents,
            native = transactions,
            remoteFactory = remoteFactory,
        )
        // Iterates the operations as read before keep recovery. Bridge-driven kinds never end the
        // loop early, push kinds return false when blocked or pending, and any other kind returns
        // false.
        for (operation in binding.operations.filter { operation ->
            operation.state == DavDeviceOperationState.DISPATCHING
        }) {
            when (operation.kind) {
                DavDeviceOperationKind.CREATE_CONTAINER -> bridge.recover(
                    bindingId = id,
                    operationId = operation.id,
                    executor = administration,
                )
                // Source validation is a no-op here, so reconfiguration during the stop does not
                // reject the source.
                DavDeviceOperationKind.CONFIGURE_CALENDAR -> bridge.recover(
                    bindingId = id,
                    operationId = operation.id,
                    executor = DavDeviceCalendarDirectionExecutor(
                        contents = contents,
                        configuration = defaultDavDeviceCalendarConfiguration(),
                        validateSource = { _, _ -> },
                    ),
                )
                DavDeviceOperationKind.PULL_UPSERT -> bridge.recover(
                    bindingId = id,
                    operationId = operation.id,
                    executor = pull,
                )
                DavDeviceOperationKind.PULL_DELETE -> bridge.recover(
                    bindingId = id,
                    operationId = operation.id,
                    executor = DavDeviceCalendarDeleteExecutor(
                        originals = originals,
                        contents = contents,
                        native = transactions,
                    ),
                )
                DavDeviceOperationKind.PUSH_UPSERT ->
                    if (push.recover(id, operation.id) is DavDeviceCalendarPushResult.Blocked) {
                        return false
                    }
                DavDeviceOperationKind.PUSH_DELETE ->
                    if (pushDeletion.recover(id, operation.id) is
                        DavDeviceCalendarPushDeleteResult.Blocked
                    ) {
                        return false
                    }
                DavDeviceOperationKind.PUSH_CREATE ->
                    if (!pushCreation.recover(id, operation.id)) return false
                DavDeviceOperationKind.PUSH_FOLLOWING ->
                    if (following.resume(id, operation.id) is
                        DavCalendarFollowingResult.Pending
                    ) {
                        return false
                    }
                DavDeviceOperationKind.DELETE_CONTAINER -> bridge.resumeContainer(
                    bindingId = id,
                    operationId = operation.id,
                    executor = administration,
                )
                else -> return false
            }
        }
        // Confirmed pushes whose payload carries a client reply are recovered again; payloads that
        // fail to decode are skipped through runCatching.
        val confirmedBinding = bindings.get(id) ?: return true
        confirmedBinding.operations.filter { operation ->
            operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
                operation.state == DavDeviceOperationState.CONFIRMED
        }.forEach { operation ->
            val reply = runCatching {
                DavDeviceCalendarPushPayload.decode(operation.payloadReference).reply
            }.getOrNull()
            if (reply?.agent == DavCalendarReplyAgent.CLIENT &&
                push.recover(id, operation.id) is DavDeviceCalendarPushResult.Blocked
            ) return false
        }
        // Known creations must be claimed before the stop can go on.
        if (!pushCreation.claimKnown(id)) return false
        val keptBinding = bindings.get(id) ?: return true
        // Each reconnect update awaiting native confirmation is confirmed, and an update whose
        // push has not completed leaves the stop pending.
        davCalendarReconnectUpdatesAwaitingNative(keptBinding).forEach { operation ->
            val completed = DavDeviceCalendarKeptNative(
                bindings = bindings,
                deviceKey = deviceKey,
                source = source,
                originals = originals,
                contents = contents,
                native = transactions,
            ).confirm(id, operation.id)
            val current = completed.operations.single { candidate -> candidate.id == operation.id }
            if (!davCalendarKeptPushCompleted(completed, current)) return false
        }
        val updated = bindings.get(id) ?: return true
        // singleOrNull yields null when zero or several current-generation deletions were not
        // applied, so a retry happens only for exactly one.
        val retryDeletion = updated.operations.filter { operation ->
            operation.generation == updated.generation &&
                operation.kind == DavDeviceOperationKind.DELETE_CONTAINER &&
                operation.state == DavDeviceOperationState.NOT_APPLIED
        }.singleOrNull()
        retryDeletion?.let { operation ->
            bridge.retry(updated, operation.id)
        }
        // The final transition is left to the bridge using the container executor.
        return bridge.finishStop(id, administration)
    }
}
