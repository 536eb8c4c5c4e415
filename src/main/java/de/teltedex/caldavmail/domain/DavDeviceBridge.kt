/*
 * Keeps a queue of container and content operations for each device binding, stored through
 * EncryptedDavDeviceBindings, and moves each binding through the PREPARING, SEEDING, ACTIVE,
 * STOPPING and DETACHED phases. The start methods prepare a binding and add at most one
 * CREATE_CONTAINER operation. run, recover and resumeContainerGuarded hand an operation to an
 * executor, and confirm then applies the receipt to mappings, phase or provider. Every write
 * passes the expected binding to bindings.replace with the revision raised by one, so callers must
 * hold the latest copy. Stopping takes two calls: requestStop, then finishStop, which may need
 * repeating until it returns true.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Bound to one device key; most entry points reject a binding or source whose deviceKey differs,
 * returning false or throwing IllegalArgumentException.
 */
class DavDeviceBridge(
    internal val bindings: EncryptedDavDeviceBindings,
    internal val deviceKey: String,
) {
    init {
        // A blank key fails here with IllegalArgumentException.
        require(deviceKey.isNotBlank())
    }

    /**
     * Runs action under the companion mutex that run, recover, resumeContainerGuarded and
     * finishStop also take. kotlinx Mutex is not reentrant, so an action that calls any of those,
     * or this barrier again, suspends forever.
     */
    suspend fun <T> contentBarrier(action: suspend () -> T): T = executorLock.withLock { action() }

    /**
     * Takes the same lock as contentBarrier, so calendar direction changes never interleave with a
     * dispatch or a stop.
     */
    suspend fun <T> calendarDirectionBarrier(action: suspend () -> T): T = contentBarrier(action)

    /**
     * Prepares the binding and adds the container-creation step only once. A binding already past
     * PREPARING, or one that already holds a CREATE_CONTAINER operation, is returned unchanged.
     * This path does not take the executor lock.
     */
    suspend fun start(
        source: DavDeviceSource,
        direction: DavDeviceDirection,
        nativeLabel: String = "",
    ): DavDeviceBinding {
        // The source must belong to this bridge's device, or IllegalArgumentException is thrown.
        require(source.deviceKey == deviceKey)
        val binding = bindings.prepare(source, direction, nativeLabel)
        // Example: on a first call the binding is PREPARING with no operations, so a
        // CREATE_CONTAINER is enqueued. A second call finds that operation and returns the stored
        // binding without writing.
        return if (
            binding.phase != DavDevicePhase.PREPARING ||
            binding.operations.any { it.kind == DavDeviceOperationKind.CREATE_CONTAINER }
        ) {
            binding
        } else {
            // The new operation carries the binding's current generation, so a later requestStop,
            // which raises the generation, sets it apart from newer work.
            enqueue(
                binding,
                DavDeviceOperation(
                    id = newCalendarRecordId(),
                    generation = binding.generation,
                    kind = DavDeviceOperationKind.CREATE_CONTAINER,
                    origin = DavDeviceOperationOrigin.ADMINISTRATION,
                ),
            )
        }
    }

    /**
     * Validates the calendar setup and stores its encoded form as the creation payload. Unlike
     * startContacts, this does not take the shared lock.
     */
    suspend fun startCalendar(
        source: DavDeviceSource,
        direction: DavDeviceDirection,
        nativeLabel: String,
        setup: DavDeviceCalendarSetup,
    ): DavDeviceBinding {
        require(source.kind == DavDeviceKind.CALENDAR && source.deviceKey == deviceKey)
        setup.validate()
        return startConfigured(source, direction, nativeLabel, setup.encode())
    }

    /**
     * Wraps startConfigured in contentBarrier, so contact setup never overlaps a running dispatch
     * or stop.
     */
    suspend fun startContacts(
        source: DavDeviceSource,
        direction: DavDeviceDirection,
        nativeLabel: String,
        setup: DavDeviceContactSetup,
    ): DavDeviceBinding = contentBarrier {
        startConfigured(source, direction, nativeLabel, setup.encode())
    }

    /**
     * Shared by both configured starts. The payload string becomes the CREATE_CONTAINER
     * payloadReference. For address books it is also decoded back into a contact setup for
     * prepare. A repeat call with the same payload returns the stored binding, which makes the
     * start idempotent.
     */
    internal suspend fun startConfigured(
        source: DavDeviceSource,
        direction: DavDeviceDirection,
        nativeLabel: String,
        payload: String,
    ): DavDeviceBinding {
        val binding = bindings.prepare(
            source,
            direction,
            nativeLabel,
            if (source.kind == DavDeviceKind.ADDRESS_BOOK) DavDeviceContactSetup.decode(payload) else null,
        )
        val existing = binding.operations.filter { it.kind == DavDeviceOperationKind.CREATE_CONTAINER }
        // An existing creation must be unique and carry the same payload. Starting again with a
        // different setup fails instead of silently keeping the old one.
        if (existing.isNotEmpty()) {
            require(existing.size == 1 && existing.single().payloadReference == payload)
            return binding
        }
        // Only a binding still in PREPARING may receive its first creation operation.
        require(binding.phase == DavDevicePhase.PREPARING)
        return enqueue(
            binding,
            DavDeviceOperation(
                id = newCalendarRecordId(),
                generation = binding.generation,
                kind = DavDeviceOperationKind.CREATE_CONTAINER,
                origin = DavDeviceOperationOrigin.ADMINISTRATION,
                payloadReference = payload,
            ),
        )
    }

    /**
     * Appends the operation and raises the revision by one. expected is the base that
     * bindings.replace compares against, so a stale copy leads to a conflict instead of a lost
     * write. Duplicate operation ids are not checked here.
     */
    suspend fun enqueue(
        expected: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceBinding {
        require(expected.source.deviceKey == deviceKey)
        return bindings.replace(
            expected,
            expected.copy(
                revision = expected.revision + 1,
                operations = expected.operations + operation,
            ),
        )
    }

    /**
     * Returns false when the operation cannot be dispatched now, and true once the executor has
     * answered and the receipt is stored.
     */
    suspend fun run(
        bindingId: String,
        operationId: String,
        executor: DavDeviceExecutor,
    ): Boolean = executorLock.withLock { runLocked(bindingId, operationId, executor) }

    /**
     * Caller must already hold executorLock, because finishStop calls this from inside its own
     * locked block.
     */
    private suspend fun runLocked(
        bindingId: String,
        operationId: String,
        executor: DavDeviceExecutor,
    ): Boolean {
        val current = bindings.get(bindingId) ?: return false
        if (current.source.deviceKey != deviceKey) return false
        val operation = current.operations.firstOrNull { it.id == operationId } ?: return false
        // Contact-controller operations and following-series pushes are not dispatched here.
        // confirm raises an error for PUSH_FOLLOWING.
        if (current.requiresContactController(operation)) return false
        if (operation.kind == DavDeviceOperationKind.PUSH_FOLLOWING) return false
        if (!operation.canDispatch(current)) return false
        // The DISPATCHING state is stored before the executor is called. If execution throws or
        // the process dies, the operation stays DISPATCHING, and recover or resumeContainerGuarded
        // can pick it up later.
        val dispatching = operation.copy(state = DavDeviceOperationState.DISPATCHING)
        val afterStart = bindings.replace(
            current,
            current.copy(
                revision = current.revision + 1,
                operations = current.operations.map {
                    if (it.id == operationId) dispatching else it
                },
            ),
        )
        // The executor gets the binding as stored after the state change, and confirm later
        // compares mappings against this same snapshot.
        val receipt = executor.execute(afterStart, dispatching)
        confirm(afterStart, dispatching, receipt)
        return true
    }

    /**
     * Settles an operation left in DISPATCHING by asking the executor what happened. A null result
     * from inspect means the outcome is still unknown, so nothing is written and false is
     * returned.
     */
    suspend fun recover(
        bindingId: String,
        operationId: String,
        executor: DavDeviceExecutor,
    ): Boolean = executorLock.withLock {
        val current = bindings.get(bindingId) ?: return@withLock false
        if (current.source.deviceKey != deviceKey) return@withLock false
        val operation = current.operations.firstOrNull { it.id == operationId } ?: return@withLock false
        if (current.requiresContactController(operation)) return@withLock false
        if (operation.kind == DavDeviceOperationKind.PUSH_FOLLOWING) return@withLock false
        if (operation.state != DavDeviceOperationState.DISPATCHING) return@withLock false
        val receipt = executor.inspect(current, operation) ?: return@withLock false
        // The stored binding serves as both snapshot and current state here. Any mapping check in
        // confirm therefore compares the stored binding with a fresh read.
        confirm(current, operation, receipt)
        true
    }

    /**
     * Same as resumeContainerGuarded with a hook that does nothing.
     */
    suspend fun resumeContainer(
        bindingId: String,
        operationId: String,
        executor: DavDeviceContainerExecutor,
    ): Boolean = resumeContainerGuarded(
        bindingId,
        operationId,
        executor,
        {},
    )

    /**
     * Continues an administrative container create or delete that is stuck in DISPATCHING, using a
     * container executor instead of a full one.
     */
    suspend fun resumeContainerGuarded(
        bindingId: String,
        operationId: String,
        executor: DavDeviceContainerExecutor,
        beforeResume: suspend () -> Unit,
    ): Boolean = executorLock.withLock {
        val current = bindings.get(bindingId) ?: return@withLock false
        if (current.source.deviceKey != deviceKey) return@withLock false
        val operation = current.operations.firstOrNull { it.id == operationId } ?: return@withLock false
        // The operation is checked as if it were PREPARED. This reuses canDispatch's rules, which
        // would otherwise reject a DISPATCHING operation.
        if (
            operation.origin != DavDeviceOperationOrigin.ADMINISTRATION ||
            operation.kind !in setOf(
                DavDeviceOperationKind.CREATE_CONTAINER,
                DavDeviceOperationKind.DELETE_CONTAINER,
            ) ||
            operation.state != DavDeviceOperationState.DISPATCHING ||
            !operation.copy(state = DavDeviceOperationState.PREPARED).canDispatch(current)
        ) return@withLock false
        // Runs under the lock after every check has passed and before the executor is called. If
        // it throws, nothing has been written and the operation stays DISPATCHING.
        beforeResume()
        val receipt = executor.resume(current, operation)
        confirm(current, operation, receipt)
        true
    }

    /**
     * Checks the receipt against the operation kind, builds the next binding and marks the
     * operation CONFIRMED or NOT_APPLIED. afterStart is the binding as stored when dispatch began.
     * Several branches require the mappings for the affected resource or entity to match it, so a
     * mapping change made during the dispatch makes the receipt fail its check. A failed require
     * or check ends the method with an exception instead of retrying, and the operation stays
     * DISPATCHING.
     */
    private suspend fun confirm(
        afterStart: DavDeviceBinding,
        operation: DavDeviceOperation,
        receipt: DavDeviceReceipt,
    ) {
        // Each pass reads the binding again, so only a write conflict from replace leads to
        // another attempt.
        while (true) {
        // A binding that disappeared during the dispatch cannot be confirmed.
        // DavDeviceBindingChanged thrown here escapes the loop, because only the replace below is
        // guarded.
        val current = bindings.get(afterStart.id) ?: throw DavDeviceBindingChanged()
        val currentOperation = current.operations.firstOrNull { it.id == operation.id }
            ?: throw DavDeviceBindingChanged()
        // The stored operation must still be the one that was dispatched.
        check(currentOperation == operation && currentOperation.state == DavDeviceOperationState.DISPATCHING)
        // Replaced only for create and push receipts, which record the remote result inside the
        // operation's payload.
        var confirmedOperation = operation
        // A NotApplied receipt leaves mappings alone and only records its reason as the binding's
        // errorKey. The operation becomes NOT_APPLIED below, which is one of the states retry
        // accepts.
        var next = if (receipt is DavDeviceReceipt.NotApplied) {
            require(receipt.reasonKey.isNotBlank())
            current.copy(errorKey = receipt.reasonKey)
        } else when (operation.kind) {
            // The provider must fit the source kind and match any provider already recorded.
            // PREPARING moves on to SEEDING. STOPPING stays STOPPING but still learns the
            // provider, so finishStop with KEEP can detach instead of forgetting.
            DavDeviceOperationKind.CREATE_CONTAINER -> {
                require(receipt is DavDeviceReceipt.ContainerCreated)
                receipt.provider.validate(current.source.kind)
                require(current.provider == null || current.provider == receipt.provider)
                require(
                    current.phase == DavDevicePhase.PREPARING ||
                        current.phase == DavDevicePhase.STOPPING
                )
                current.copy(
                    phase = if (current.phase == DavDevicePhase.PREPARING) {
                        DavDevicePhase.SEEDING
                    } else {
                        current.phase
                    },
                    provider = receipt.provider,
                )
            }
            DavDeviceOperationKind.DELETE_CONTAINER -> {
                // Only a ContainerAbsent receipt confirms a deletion. The binding itself is
                // dropped later by finishStop through forgetDeleted.
                require(receipt == DavDeviceReceipt.ContainerAbsent)
                current
            }
            DavDeviceOperationKind.CONFIGURE_CALENDAR -> {
                require(
                    receipt is DavDeviceReceipt.CalendarDirectionConfigured &&
                        receipt.marker == davCalendarDirectionMarker(current, operation)
                )
                current
            }
            // The creation result is stored in the operation payload, not in mappings. A later
            // PULL_UPSERT whose payload names a createOperationId installs the mappings.
            DavDeviceOperationKind.PUSH_CREATE -> {
                require(
                    receipt is DavDeviceReceipt.CalendarResourceCreated &&
                        current.source.kind == DavDeviceKind.CALENDAR
                )
                val payload = DavDeviceCalendarCreatePayload.decode(operation.payloadReference)
                // payload.result must still be null, so one creation result cannot be written over
                // another.
                require(
                    payload.source == current.source &&
                        payload.result == null &&
                        payload.resourceId == receipt.resourceId &&
                        operation.entityKey == davCalendarResourceKey(receipt.resourceId) &&
                        davCalendarCreateMappingPermitted(current, operation, payload)
                )
                confirmedOperation = operation.copy(
                    payloadReference = payload.copy(
                        result = receipt.original,
                        resultVersion = receipt.remoteVersion,
                    ).encode(),
                )
                current
            }
            // Three receipt forms share these kinds: CalendarResourcePushed only for PUSH_UPSERT,
            // CalendarResourceUpserted only for PULL_UPSERT, and the generic Upserted for either.
            DavDeviceOperationKind.PULL_UPSERT,
            DavDeviceOperationKind.PUSH_UPSERT,
            -> if (receipt is DavDeviceReceipt.CalendarResourcePushed) {
                require(
                    operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
                        current.source.kind == DavDeviceKind.CALENDAR
                )
                val payload = DavDeviceCalendarPushPayload.decode(operation.payloadReference)
                // Besides matching source and resource, the mappings for this resource must be
                // identical in the fresh binding and the dispatch snapshot.
                require(
                    payload.source == current.source &&
                        payload.result == null &&
                        payload.resourceId == receipt.resourceId &&
                        operation.entityKey == davCalendarResourceKey(receipt.resourceId) &&
                        current.mappings.filter {
                            it.resourceId == receipt.resourceId
                        } == afterStart.mappings.filter { it.resourceId == receipt.resourceId }
                )
                val encoded = payload.copy(
                    result = receipt.original,
                    resultVersion = receipt.remoteVersion,
                ).encode()
                confirmedOperation = operation.copy(payloadReference = encoded)
                current
            } else if (receipt is DavDeviceReceipt.CalendarResourceUpserted) {
                // CalendarResourceUpserted receipts are accepted only for PULL_UPSERT on a
                // calendar binding.
                require(
                    operation.kind == DavDeviceOperationKind.PULL_UPSERT &&
                        current.source.kind == DavDeviceKind.CALENDAR
                )
                require(
                    operation.entityKey == davCalendarResourceKey(receipt.resourceId) &&
                        receipt.mappings.isNotEmpty()
                )
                // Every returned mapping must belong to the receipt's resource and carry a
                // non-null original.
                require(receipt.mappings.all {
                    it.resourceId == receipt.resourceId && it.original != null
                })
                val payload = DavDeviceCalendarWritePayload.decode(operation.payloadReference)
                // When this pull completes a creation, the claiming parent must exist and none of
                // its native frames may already have a mapping.
                if (payload.createOperationId.isNotEmpty()) {
                    val parent = requireNotNull(
                        davCalendarCreateClaimParent(current, operation),
                    )
                    require(current.mappings.none {
                        it.providerId in parent.nativeFrames
                    })
                }
                // Etags are compared through calendarMailEtagIdentity, so two forms of the same
                // version that differ only in how they are written still match the expected remote
                // version.
                require(
                    payload.source == current.source &&
                        payload.resourceId == receipt.resourceId &&
                        receipt.mappings.all {
                            it.original == payload.original &&
                                calendarMailEtagIdentity(it.remoteVersion) ==
                                calendarMailEtagIdentity(operation.expectedRemoteVersion)
                        }
                )
                require(
                    current.mappings.filter {
                        it.resourceId == receipt.resourceId
                    } == afterStart.mappings.filter {
                        it.resourceId == receipt.resourceId
                    },
                )
                // Completing an adoption or a creation clears errorKey. Otherwise the existing
                // error is kept.
                val completesAdoption = payload.pushOperationId.isNotEmpty()
                val completesCreate = payload.createOperationId.isNotEmpty()
                // All mappings for the resource are replaced as a set. For example, two old
                // mappings and three returned ones leave exactly those three.
                current.copy(
                    mappings = current.mappings.filterNot {
                        it.resourceId == receipt.resourceId
                    } + receipt.mappings,
                    errorKey = if (completesAdoption || completesCreate) "" else current.errorKey,
                )
            } else {
                // Generic path: one mapping per entity key, which replaces whatever mapping the
                // entity had.
                require(
                receipt is DavDeviceReceipt.Upserted &&
                    receipt.mapping.entityKey == operation.entityKey
                )
            require(
                current.mappings.firstOrNull {
                    it.entityKey == operation.entityKey
                } == afterStart.mappings.firstOrNull { it.entityKey == operation.entityKey },
            )
                current.copy(
                    mappings = current.mappings.filterNot {
                        it.entityKey == operation.entityKey
                    } + receipt.mapping,
                )
            }
            // error throws IllegalStateException, so these kinds never reach CONFIRMED through
            // this method.
            DavDeviceOperationKind.PUSH_FOLLOWING -> error(
                "Following-series operations require joint acknowledgement",
            )
            DavDeviceOperationKind.RETAIN_CALENDAR_UNMAPPED -> error(
                "A retained observation has no external executor",
            )
            // CalendarResourceDeleted is accepted only for PULL_DELETE. The resource's mappings at
            // dispatch start and now must both equal the snapshot stored in the payload.
            DavDeviceOperationKind.PULL_DELETE,
            DavDeviceOperationKind.PUSH_DELETE,
            -> if (receipt is DavDeviceReceipt.CalendarResourceDeleted) {
                require(
                    operation.kind == DavDeviceOperationKind.PULL_DELETE &&
                        current.source.kind == DavDeviceKind.CALENDAR &&
                        operation.entityKey == davCalendarResourceKey(receipt.resourceId)
                )
                val payload = DavDeviceCalendarDeletePayload.decode(operation.payloadReference)
                require(payload.source == current.source && payload.resourceId == receipt.resourceId)
                require(current.mappings.filter {
                    it.resourceId == receipt.resourceId
                } == payload.mappings)
                require(afterStart.mappings.filter {
                    it.resourceId == receipt.resourceId
                } == payload.mappings)
                // Removes every mapping of the resource, clears errorKey, and drops the keep
                // request named in the payload when there is one.
                current.copy(
                    mappings = current.mappings.filterNot {
                        it.resourceId == receipt.resourceId
                    },
                    errorKey = "",
                    calendarKeeps = if (payload.keepRequestId.isEmpty()) {
                        current.calendarKeeps
                    } else {
                        current.calendarKeeps.filterNot { it.id == payload.keepRequestId }
                    },
                )
            } else {
                // Generic path: removes the single mapping for the operation's entity key.
                require(
                receipt is DavDeviceReceipt.ResourceDeleted &&
                    receipt.entityKey == operation.entityKey
                )
            require(
                current.mappings.firstOrNull {
                    it.entityKey == operation.entityKey
                } == afterStart.mappings.firstOrNull { it.entityKey == operation.entityKey },
            )
                current.copy(
                    mappings = current.mappings.filterNot {
                        it.entityKey == operation.entityKey
                    },
                )
            }
        }
        // The revision comes from the fresh read, not from afterStart, so it stays one above
        // whatever is stored now.
        next = next.copy(
            revision = current.revision + 1,
            operations = current.operations.map {
                if (it.id == operation.id) {
                    confirmedOperation.copy(
                        state = if (receipt is DavDeviceReceipt.NotApplied) {
                            DavDeviceOperationState.NOT_APPLIED
                        } else {
                            DavDeviceOperationState.CONFIRMED
                        },
                    )
                } else {
                    it
                }
            },
        )
        // For an import restore, ancestor operations still in DISPATCHING are set to SUSPENDED in
        // the same write, which leaves them open to retry.
        if (receipt is DavDeviceReceipt.CalendarResourceUpserted && davCalendarImportRestoreOperation(current, operation)) {
            val ancestors = davCalendarImportRestoreAncestors(current, operation)
                .map { it.id }
                .toHashSet()
            next = next.copy(
                operations = next.operations.map {
                    if (it.id in ancestors && it.state == DavDeviceOperationState.DISPATCHING) {
                        it.copy(state = DavDeviceOperationState.SUSPENDED)
                    } else {
                        it
                    }
                },
            )
        }
        // If replace reports a conflict, the loop reads again. The check above then makes sure the
        // stored operation is still the same dispatching one.
        try {
            bindings.replace(current, next)
            return
        } catch (changed: DavDeviceBindingChanged) {
            // The binding changed concurrently; read it again and retry.
        }
        }
    }

    /**
     * Ends the initial copy: SEEDING becomes ACTIVE and the complete inventory revision is
     * recorded. Every seed operation must be settled first. This path does not take the executor
     * lock.
     */
    suspend fun finishInitialCopy(
        expected: DavDeviceBinding,
        completeInventoryRevision: String,
    ): DavDeviceBinding {
        require(expected.source.deviceKey == deviceKey)
        require(expected.phase == DavDevicePhase.SEEDING && completeInventoryRevision.isNotBlank())
        require(davDeviceInitialSeedOperationsSettled(expected))
        return bindings.replace(
            expected,
            expected.copy(
                phase = DavDevicePhase.ACTIVE,
                revision = expected.revision + 1,
                initialSeedComplete = true,
                inventoryRevision = completeInventoryRevision,
            ),
        )
    }

    /**
     * Returns a NOT_APPLIED or SUSPENDED operation to PREPARED if it would be dispatchable. single
     * throws when the id is missing or duplicated.
     */
    suspend fun retry(
        expected: DavDeviceBinding,
        operationId: String,
    ): DavDeviceBinding {
        require(expected.source.deviceKey == deviceKey)
        val operation = expected.operations.single { it.id == operationId }
        require(
            operation.state in setOf(
                DavDeviceOperationState.NOT_APPLIED,
                DavDeviceOperationState.SUSPENDED,
            ),
        )
        require(operation.copy(state = DavDeviceOperationState.PREPARED).canDispatch(expected))
        // errorKey is cleared only when no other operation is NOT_APPLIED. Example: with A and B
        // both NOT_APPLIED, retrying A keeps the error, and retrying B afterwards clears it.
        val remainingNotApplied = expected.operations.any {
            it.id != operation.id && it.state == DavDeviceOperationState.NOT_APPLIED
        }
        return bindings.replace(
            expected,
            expected.copy(
                revision = expected.revision + 1,
                operations = expected.operations.map {
                    if (it.id == operation.id) it.copy(state = DavDeviceOperationState.PREPARED) else it
                },
                errorKey = if (remainingNotApplied) expected.errorKey else "",
            ),
        )
    }

    /**
     * Parks a PREPARED or NOT_APPLIED operation as SUSPENDED. A DISPATCHING operation cannot be
     * parked this way, and errorKey is left as it is.
     */
    suspend fun suspendOperation(
        expected: DavDeviceBinding,
        operationId: String,
    ): DavDeviceBinding {
        require(expected.source.deviceKey == deviceKey)
        val operation = expected.operations.single { it.id == operationId }
        require(
            operation.state in setOf(
                DavDeviceOperationState.PREPARED,
                DavDeviceOperationState.NOT_APPLIED,
            ),
        )
        return bindings.replace(
            expected,
            expected.copy(
                revision = expected.revision + 1,
                operations = expected.operations.map {
                    if (it.id == operation.id) it.copy(state = DavDeviceOperationState.SUSPENDED) else it
                },
            ),
        )
    }

    /**
     * First half of stopping. It raises the generation, so finishStop looks for a deletion of the
     * new generation. It clears the inventory revision and suspends PREPARED work. DISPATCHING
     * operations stay as they are, so their receipts can still be confirmed.
     */
    suspend fun requestStop(
        expected: DavDeviceBinding,
        action: DavDeviceStopAction,
    ): DavDeviceBinding {
        require(expected.source.deviceKey == deviceKey)
        require(expected.phase != DavDevicePhase.STOPPING)
        if (action == DavDeviceStopAction.KEEP && expected.provider == null) {
            // Keeping a container without a provider is only allowed while its
            // creation is still dispatching.
            require(expected.operations.any {
                it.kind == DavDeviceOperationKind.CREATE_CONTAINER &&
                    it.state == DavDeviceOperationState.DISPATCHING
            })
        }
        // A binding already in STOPPING is rejected above, so the generation rises only once per
        // stop.
        return bindings.replace(
            expected,
            expected.copy(
                phase = DavDevicePhase.STOPPING,
                generation = expected.generation + 1,
                revision = expected.revision + 1,
                inventoryRevision = "",
                stopAction = action,
                operations = expected.operations.map {
                    if (it.state == DavDeviceOperationState.PREPARED) {
                        it.copy(state = DavDeviceOperationState.SUSPENDED)
                    } else {
                        it
                    }
                },
            ),
        )
    }

    /**
     * Returns true once the binding is gone or detached. It returns false while work is pending,
     * and the caller is expected to call again later.
     */
    suspend fun finishStop(
        bindingId: String,
        executor: DavDeviceExecutor,
        releaseContacts: (suspend (DavDeviceBinding) -> Unit)? = null,
    ): Boolean = executorLock.withLock {
        // A binding that no longer exists counts as already stopped.
        var current = bindings.get(bindingId) ?: return@withLock true
        if (current.source.deviceKey != deviceKey) return@withLock false
        require(current.phase == DavDevicePhase.STOPPING)
        // Calendar reply handoffs, creates waiting for a claim and reconnect updates waiting for
        // native data all block the stop.
        if (current.operations.any { davCalendarReplyHandoffPending(current, it) }) return@withLock false
        if (
            current.source.kind == DavDeviceKind.CALENDAR &&
            davCalendarCreatesAwaitingClaim(current).isNotEmpty()
        ) return@withLock false
        if (
            current.source.kind == DavDeviceKind.CALENDAR &&
            davCalendarReconnectUpdatesAwaitingNative(current).isNotEmpty()
        ) return@withLock false
        // A DELETE stop may go ahead even while the container creation is still dispatching. The
        // lingering creation is then suspended below.
        val discardUnfinishedContainer = current.stopAction == DavDeviceStopAction.DELETE &&
            davDeviceUnfinishedContainerCreation(current)
        if (
            !discardUnfinishedContainer &&
            current.operations.any { it.state == DavDeviceOperationState.DISPATCHING }
        ) return@withLock false
        // Keep requests whose own step or native step is still dispatching also block the stop.
        if (
            current.calendarKeeps.any {
                it.state == DavDeviceOperationState.DISPATCHING ||
                    it.nativeStep?.state == DavDeviceOperationState.DISPATCHING
            }
        ) return@withLock false
        // Contacts are released at most once. The stored flag stops later calls from releasing
        // again, and a missing releaseContacts callback throws with the given key.
        if (
            current.source.kind == DavDeviceKind.ADDRESS_BOOK &&
            current.contactSetup() != null &&
            !current.contactSourceReleased
        ) {
            val release = requireNotNull(releaseContacts) { "contacts.device_bridge_pending" }
            release(current)
            current = bindings.replace(
                current,
                current.copy(
                    revision = current.revision + 1,
                    contactSourceReleased = true,
                ),
            )
        }
        if (current.stopAction != DavDeviceStopAction.KEEP) {
            // A deletion from an older generation does not count. Only one from the generation set
            // by requestStop is reused, otherwise a new one is enqueued.
            val deletion = current.operations.singleOrNull {
                it.generation == current.generation &&
                    it.kind == DavDeviceOperationKind.DELETE_CONTAINER
            } ?: DavDeviceOperation(
                id = newCalendarRecordId(),
                generation = current.generation,
                kind = DavDeviceOperationKind.DELETE_CONTAINER,
                origin = DavDeviceOperationOrigin.ADMINISTRATION,
            ).also { current = enqueue(current, it) }
            // Only a PREPARED deletion is run here. A deletion in any other state is left as it
            // is, and the confirmed check below decides the outcome.
            if (deletion.state == DavDeviceOperationState.PREPARED) runLocked(current.id, deletion.id, executor)
            // Read again because runLocked wrote through the store, and the local copy is now
            // stale.
            current = bindings.get(bindingId) ?: return@withLock true
            if (
                current.operations.first { it.id == deletion.id }.state !=
                    DavDeviceOperationState.CONFIRMED
            ) return@withLock false
            // A creation still marked DISPATCHING is set to SUSPENDED before the binding is
            // forgotten.
            if (discardUnfinishedContainer) {
                current = bindings.replace(
                    current,
                    current.copy(
                        revision = current.revision + 1,
                        operations = current.operations.map {
                            if (
                                it.kind == DavDeviceOperationKind.CREATE_CONTAINER &&
                                it.state == DavDeviceOperationState.DISPATCHING
                            ) {
                                it.copy(state = DavDeviceOperationState.SUSPENDED)
                            } else it
                        },
                    ),
                )
            }
            bindings.forgetDeleted(current)
        } else {
            // KEEP without a provider means no container was ever confirmed, so the binding is
            // forgotten. With a provider, it is detached and its stop action is cleared.
            val provider = current.provider
            if (provider == null) {
                bindings.forgetUncreated(current)
            } else {
                bindings.replace(
                    current,
                    current.copy(
                        phase = DavDevicePhase.DETACHED,
                        revision = current.revision + 1,
                        stopAction = null,
                    ),
                )
            }
        }
        true
    }

    companion object {
        // Shared by every bridge instance, so dispatch, recovery and stop never overlap.
        private val executorLock = Mutex()
    }
}
