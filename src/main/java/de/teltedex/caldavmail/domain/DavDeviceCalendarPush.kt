/*
 * Turns a confirmed device-side calendar edit into a queued PUSH_UPSERT write toward the DAV
 * server, or explains in a "device.calendar.*" code why it cannot yet. An ordinary edit goes
 * through push, and a confirmed keep request goes through pushKept or syncKept, which share the
 * private kept routine. Each path checks the binding and its pending operations, prepares the
 * changed document and any scheduling reply, and publishes the new original. It then encodes a
 * DavDeviceCalendarPushPayload into an operation, enqueues and runs it through the bridge with an
 * executor bound to this instance, and lets outcome report the persisted state. Every public write
 * path, and recover and resumePrepared, runs under one process-wide mutex, so only one of them
 * proceeds at a time.
 */
package de.teltedex.caldavmail.domain

import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Prepares and finishes one user-owned native calendar write. */
class DavDeviceCalendarPush(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    internal val originals: CalendarOriginalDocuments,
    internal val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
        DavDeviceCalendarPushPrincipalReader,
    private val remoteFactory: (suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote?)? = null,
    private val replyReader: AccountCalendarEventReader = defaultCalendarEventReader(),
    private val outbox: MailOutbox? = null,
) {
    /**
     * Shares the binding store and device key with this class; enqueue, run and recover on it act
     * on the same persisted bindings that current and outcome read.
     */
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    /** Publishes the confirmed user edit, schedules, and queues the native write. */
    suspend fun push(
        bindingId: String,
        generation: Long,
        resourceId: String,
    ): DavDeviceCalendarPushResult = pushLock.withLock {
        // The lock is taken before switching to the Default dispatcher, so it stays held for the
        // whole preparation, run and outcome.
        withContext(Dispatchers.Default) {
            // Throws DavDeviceBindingChanged unless the binding still exists, belongs to this
            // device, is a calendar, is ACTIVE, has finished its initial seed and is still at the
            // caller's generation.
            val binding = current(bindingId, generation)
            // Resources held by a keep request must go through pushKept or syncKept instead.
            if (binding.keepsCalendarResource(resourceId)) {
                return@withContext blocked("kept_transfer_required")
            }
            if (binding.direction == DavDeviceDirection.DAV_TO_DEVICE) {
                return@withContext blocked("push_direction")
            }
            // Any operation that is neither CONFIRMED nor settled blocks a new write, so a binding
            // never has two unfinished writes at once.
            if (binding.operations.any { operation ->
                    operation.state != DavDeviceOperationState.CONFIRMED &&
                        !davCalendarOperationSettled(binding, operation)
                }
            ) return@withContext blocked("push_pending")
            // A confirmed push whose native side still needs an echo also blocks, so the next edit
            // is not prepared against a provider state that is still catching up.
            if (binding.operations.any { operation ->
                    operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
                        operation.state == DavDeviceOperationState.CONFIRMED &&
                        davCalendarPushNeedsEcho(binding, operation)
                }
            ) return@withContext blocked("native_confirmation_pending")
            // This inventory revision is the baseline that the check after publishing compares
            // against, and it becomes the operation's expected provider version.
            val inventory = contents.inventory(binding)
            val revisionMillis = davCalendarEditRevisionMillis()
            // A null update means the native copy matches the stored original, so push returns
            // Unchanged without reading identity or touching the server.
            val update = prepareDavDeviceCalendarOriginalUpdate(
                binding = binding,
                resourceId = resourceId,
                inventory = inventory,
                originals = originals,
                revisionEpochMillis = revisionMillis,
            ) ?: return@withContext DavDeviceCalendarPushResult.Unchanged

            // The identity is read only after an update exists, so unchanged resources cost no
            // principal lookup.
            val identity = source.identity(bindingId, generation, principalReader)
            if (!identity.permits(binding.direction) ||
                identity.principal.principalUrl.isBlank()
            ) return@withContext blocked("push_rights")
            // requireNotNull throws IllegalArgumentException instead of returning a blocked result
            // when no confirmed source matches the previous reference and remote version.
            val confirmed = requireNotNull(
                davCalendarConfirmedSource(
                    binding,
                    resourceId,
                    update.previous,
                    update.expectedRemoteVersion,
                ),
            )
            val eventAddresses = confirmed.participantAddresses
            val eventSet = eventAddresses.map { address ->
                address.lowercase(Locale.ROOT)
            }.toSet()
            val accountSet = identity.mailboxAddresses.map { address ->
                address.lowercase(Locale.ROOT)
            }.toSet()
            if (eventSet != accountSet) {
                return@withContext blocked("push_principal_changed")
            }
            // Identity is revalidated here, before the reply is prepared, and again after
            // publishing, so a change during either step fails the push.
            identity.revalidate()
            // Only DavDeviceCalendarReplyUnavailable becomes a blocked result carrying its own
            // code; any other exception leaves the lock and reaches the caller.
            val scheduled = try {
                source.prepareReply(
                    bindingId = bindingId,
                    generation = generation,
                    update = update,
                    revisionEpochMillis = revisionMillis,
                    reader = replyReader,
                )
            } catch (unavailable: DavDeviceCalendarReplyUnavailable) {
                return@withContext blocked(unavailable.code)
            }
            // The pair carries the calendar text to write first and the reply plan, which may be
            // null, second.
            val write = scheduled.first
            val reply = scheduled.second
            // Stores the outgoing text as a new original chained to the previous reference; the
            // payload carries only its reference.
            val proposed = originals.publish(
                text = write,
                previous = update.previous,
            )
            identity.revalidate()
            // Re-reads the binding under the same checks and compares native inventory revisions,
            // so an edit made on the device while the reply was prepared blocks with
            // version_changed.
            val fresh = current(bindingId, generation)
            val latest = contents.inventory(fresh)
            if (latest.revision != inventory.revision) {
                return@withContext blocked("version_changed")
            }
            // For nativeAdditions, with frame keys {e1, e2, e3}, mappings of this resource for e1
            // and e2, and e2 among the removals, only e1 survives, so the additions are {e2, e3}.
            val payload = DavDeviceCalendarPushPayload(
                source = binding.source,
                resourceId = resourceId,
                previous = update.previous,
                proposed = proposed.reference,
                participantAddresses = eventAddresses,
                principalUrl = identity.principal.principalUrl,
                nativeFields = update.nativeFields,
                nativeFrames = update.nativeFrames,
                schemaVersion = 2,
                // Frame keys of this resource that have no surviving mapping yet.
                nativeAdditions = update.nativeFrames.keys - binding.mappings.filter { mapping ->
                    mapping.resourceId == resourceId &&
                        !update.nativeRemovals.containsKey(mapping.entityKey)
                }.map { mapping -> mapping.entityKey }.toSet(),
                nativeRemovals = update.nativeRemovals,
                reply = reply,
            )
            // The operation is keyed by the resource and records both the remote version the
            // update was built on and the provider revision read at the start.
            val operation = DavDeviceOperation(
                id = newCalendarRecordId(),
                generation = generation,
                kind = DavDeviceOperationKind.PUSH_UPSERT,
                origin = DavDeviceOperationOrigin.USER_CHANGE,
                entityKey = davCalendarResourceKey(resourceId),
                payloadReference = payload.encode(),
                expectedRemoteVersion = update.expectedRemoteVersion,
                expectedProviderVersion = inventory.revision,
            )
            // Enqueue persists the operation first; run then executes it in the same call, and
            // outcome reads back whatever state the run left stored.
            bridge.enqueue(binding, operation)
            bridge.run(bindingId, operation.id, executor())
            outcome(bindingId, operation.id)
        }
    }

    /** Pushes one confirmed keep request. */
    suspend fun pushKept(
        bindingId: String,
        generation: Long,
        requestId: String,
    ): DavDeviceCalendarPushResult {
        // Keeps without a snapshot make kept read the identity and inventory from the source and
        // return Unchanged when nothing goes out.
        return kept(
            bindingId = bindingId,
            expectedGeneration = generation,
            keepRequestId = requestId,
            returnsNativeObservation = false,
            serverSnapshot = null,
        )
    }

    /** Syncs one confirmed keep request against a server snapshot, returning a native observation when nothing goes out. */
    suspend fun syncKept(
        bindingId: String,
        generation: Long,
        requestId: String,
        snapshot: DavDeviceCalendarKeptServer,
    ): DavDeviceCalendarPushResult {
        // The snapshot supplies both identity and server inventory, so kept does not fetch them
        // again.
        return kept(
            bindingId = bindingId,
            expectedGeneration = generation,
            keepRequestId = requestId,
            returnsNativeObservation = true,
            serverSnapshot = snapshot,
        )
    }

    /**
     * Shared body of pushKept and syncKept; returnsNativeObservation decides whether a keep with
     * nothing to send yields ReadyForNative or Unchanged.
     */
    private suspend fun kept(
        bindingId: String,
        expectedGeneration: Long,
        keepRequestId: String,
        returnsNativeObservation: Boolean,
        serverSnapshot: DavDeviceCalendarKeptServer?,
    ): DavDeviceCalendarPushResult = pushLock.withLock {
        withContext(Dispatchers.Default) {
            val binding = current(bindingId, expectedGeneration)
            // single throws if the request id is absent or appears more than once.
            val keep = binding.calendarKeeps.single { it.id == keepRequestId }
            if (keep.state != DavDeviceOperationState.CONFIRMED) {
                return@withContext blocked("kept_confirmation_pending")
            }
            // This early direction check applies only to pushKept; syncKept may also return a native
            // observation on a device-to-nothing binding.
            if (!returnsNativeObservation &&
                binding.direction == DavDeviceDirection.DAV_TO_DEVICE
            ) return@withContext blocked("push_direction")
            // A native step still DISPATCHING blocks, so a keep is never transferred while its
            // device write is unresolved.
            val existingNative = keep.nativeStep
            if (existingNative?.state ==
                DavDeviceOperationState.DISPATCHING
            ) return@withContext blocked("native_confirmation_pending")
            if (binding.operations.any { operation ->
                    operation.state != DavDeviceOperationState.CONFIRMED &&
                        !davCalendarOperationSettled(binding, operation)
                }
            ) return@withContext blocked("push_pending")
            if (binding.operations.any { operation ->
                    operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
                        operation.state == DavDeviceOperationState.CONFIRMED &&
                        davCalendarPushNeedsEcho(binding, operation)
                }
            ) return@withContext blocked("native_confirmation_pending")
            // A supplied snapshot is checked like a fetched one: its identity must match the
            // binding's source and the caller's generation, or require throws
            // IllegalArgumentException.
            val identity = serverSnapshot?.identity
                ?: source.identity(bindingId, expectedGeneration, principalReader)
            require(
                identity.source == binding.source &&
                    identity.generation == expectedGeneration,
            )
            if (!identity.permits(binding.direction) ||
                identity.principal.principalUrl.isBlank()
            ) return@withContext blocked("push_rights")
            // Compares the account's current mailbox addresses with the participants recorded when
            // the keep was made, case-insensitively as sets.
            val upstreamSet = identity.mailboxAddresses.map { address ->
                address.lowercase(Locale.ROOT)
            }.toSet()
            val retainedSet = keep.snapshot.participants.map { address ->
                address.lowercase(Locale.ROOT)
            }.toSet()
            if (upstreamSet != retainedSet) {
                return@withContext blocked("push_principal_changed")
            }
            val server = serverSnapshot?.inventory
                ?: source.inventory(bindingId, expectedGeneration)
            require(
                server.source == binding.source &&
                    server.generation == expectedGeneration,
            )
            // Both identity and server inventory are revalidated before the resource is used and
            // again after the outgoing document is published.
            identity.revalidate()
            server.revalidate()
            // A missing href, or more than one resource with it, gives resource_missing.
            val resource = server.resources.singleOrNull { candidate ->
                candidate.href == keep.snapshot.resourceId
            } ?: return@withContext blocked("resource_missing")
            // If the server text still equals the stored remote original, that reference is
            // reused; otherwise the server text is published as a new original chained to it, so
            // the transfer is prepared against what the server holds now.
            val expectedRemote = originals.load(keep.snapshot.remoteOriginal)
            val currentReference = if (expectedRemote.text == resource.icalendar) {
                keep.snapshot.remoteOriginal
            } else {
                originals.publish(
                    text = resource.icalendar,
                    previous = keep.snapshot.remoteOriginal,
                ).reference
            }
            val inventory = contents.inventory(binding)
            val revisionMillis = davCalendarEditRevisionMillis()
            val transfer = prepareDavDeviceCalendarKeptTransfer(
                binding = binding,
                requestId = keepRequestId,
                inventory = inventory,
                resource = resource,
                reference = currentReference,
                originals = originals,
                revisionEpochMillis = revisionMillis,
            )
            // With nothing outgoing, syncKept returns an observation for the native side, building
            // a server snapshot from the fetched values when none was passed in, and pushKept
            // returns Unchanged.
            val update = transfer.outgoing ?: return@withContext if (
                returnsNativeObservation
            ) {
                DavDeviceCalendarPushResult.ReadyForNative(
                    DavDeviceCalendarKeptObservation(
                        binding = binding,
                        requestId = keepRequestId,
                        inventory = inventory,
                        resource = resource,
                        reference = currentReference,
                        transfer = transfer,
                        server = serverSnapshot ?: DavDeviceCalendarKeptServer(
                            identity = identity,
                            inventory = server,
                        ),
                    ),
                )
            } else {
                DavDeviceCalendarPushResult.Unchanged
            }
            // This second direction check reaches syncKept calls as well, because an outgoing
            // update on a DAV_TO_DEVICE binding must still not be written.
            if (binding.direction == DavDeviceDirection.DAV_TO_DEVICE) {
                return@withContext blocked("push_direction")
            }
            val scheduled = try {
                source.prepareReply(
                    bindingId = bindingId,
                    generation = expectedGeneration,
                    update = update,
                    revisionEpochMillis = revisionMillis,
                    reader = replyReader,
                )
            } catch (unavailable: DavDeviceCalendarReplyUnavailable) {
                return@withContext blocked(unavailable.code)
            }
            // The proposed original chains to the current server reference, not to the keep's
            // stored original, when the two differ.
            val proposed = originals.publish(
                text = scheduled.first,
                previous = currentReference,
            )
            identity.revalidate()
            server.revalidate()
            val fresh = current(bindingId, expectedGeneration)
            val freshInventory = contents.inventory(fresh)
            // As in push, a native revision that moved since the start means the transfer was
            // built on stale data.
            if (freshInventory.revision != inventory.revision) {
                return@withContext blocked("version_changed")
            }
            // Frames come from the update when it has any; otherwise, if any native field entry
            // contains "reminders", frames are captured from the state before the keep; otherwise
            // none are sent.
            val payload = DavDeviceCalendarPushPayload(
                source = binding.source,
                resourceId = resource.href,
                previous = currentReference,
                proposed = proposed.reference,
                participantAddresses = keep.snapshot.participants,
                principalUrl = identity.principal.principalUrl,
                nativeFields = update.nativeFields,
                keepRequestId = keepRequestId,
                keepRequestVersion = transfer.requestVersion,
                keptBefore = transfer.nativeBefore,
                keptTargets = transfer.nativeTargets,
                revisionEpochMillis = revisionMillis,
                nativeFrames = update.nativeFrames.takeIf(Map<String, String>::isNotEmpty)
                    ?: if (update.nativeFields.values.any { fields -> "reminders" in fields })
                        captureDavCalendarKeptOperationFrames(
                            before = transfer.nativeBefore,
                            inventory = inventory,
                        )
                    else emptyMap(),
                schemaVersion = 2,
                keptCreates = transfer.nativeCreates,
                reply = scheduled.second,
            )
            // The expected remote version is the etag the server reported for the resource now
            // being replaced.
            val operation = DavDeviceOperation(
                id = newCalendarRecordId(),
                generation = expectedGeneration,
                kind = DavDeviceOperationKind.PUSH_UPSERT,
                origin = DavDeviceOperationOrigin.USER_CHANGE,
                entityKey = davCalendarResourceKey(resource.href),
                payloadReference = payload.encode(),
                expectedRemoteVersion = resource.etag,
                expectedProviderVersion = inventory.revision,
            )
            bridge.enqueue(binding, operation)
            bridge.run(bindingId, operation.id, executor())
            outcome(bindingId, operation.id)
        }
    }

    /**
     * Finishes an interrupted operation: bridge.recover runs only when it is not yet CONFIRMED,
     * and a confirmed one is just reported, which also retries a pending reply handoff.
     */
    suspend fun recover(
        bindingId: String,
        operationId: String,
    ): DavDeviceCalendarPushResult = pushLock.withLock {
        withContext(Dispatchers.Default) {
            // Unlike current, this read checks no generation or phase, so operations of a binding
            // that has since changed can still be recovered.
            val binding = bindings.get(bindingId)
                ?: throw DavDeviceBindingChanged()
            val operation = binding.operations
                .single { candidate -> candidate.id == operationId }
            if (operation.state != DavDeviceOperationState.CONFIRMED) {
                bridge.recover(bindingId, operationId, executor())
            }
            outcome(bindingId, operationId)
        }
    }

    /** Resumes one prepared user or reconnect calendar write. */
    suspend fun resumePrepared(
        bindingId: String,
        operationId: String,
    ): DavDeviceCalendarPushResult = pushLock.withLock {
        withContext(Dispatchers.Default) {
            val binding = bindings.get(bindingId)
                ?: throw DavDeviceBindingChanged()
            val operation = binding.operations.single { current ->
                current.id == operationId
            }
            // Only PREPARED PUSH_UPSERT operations qualify, and each must be a user change or a
            // reconnect update; anything else throws IllegalArgumentException.
            require(
                operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
                    (
                        operation.origin == DavDeviceOperationOrigin.USER_CHANGE ||
                            davCalendarReconnectUpdateOperation(binding, operation)
                        ) &&
                    operation.state == DavDeviceOperationState.PREPARED,
            )
            // Reconnect updates must pass their own write check, while user changes need the
            // binding still active at the generation the operation was made for.
            if (davCalendarReconnectUpdateOperation(binding, operation)) {
                require(davCalendarReconnectUpdateCanWrite(binding, operation))
            } else {
                current(bindingId, operation.generation)
            }
            bridge.run(bindingId, operationId, executor())
            outcome(bindingId, operationId)
        }
    }

    /** Builds one native executor bound to this push runtime. */
    private fun executor(): DavDeviceCalendarPushExecutor =
        DavDeviceCalendarPushExecutor(this)

    /**
     * Throws DavDeviceBindingChanged rather than returning null, so every caller stops at the
     * first mismatch.
     */
    private suspend fun current(
        bindingId: String,
        expectedGeneration: Long,
    ): DavDeviceBinding {
        val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
        if (binding.source.deviceKey != deviceKey ||
            binding.source.kind != DavDeviceKind.CALENDAR ||
            binding.generation != expectedGeneration ||
            binding.phase != DavDevicePhase.ACTIVE ||
            !binding.initialSeedComplete
        ) throw DavDeviceBindingChanged()
        return binding
    }

    /**
     * A configured factory is asked first; when it is absent or returns null, the source supplies
     * the remote for the binding.
     */
    internal suspend fun remote(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceCalendarRemote? = remoteFactory?.invoke(binding, operation)
        ?: source.remote(binding.id, operation)

    /**
     * Reports a run's result from stored state, and for a confirmed operation whose reply the
     * client sends, completes the mail handoff before returning.
     */
    private suspend fun outcome(
        bindingId: String,
        operationId: String,
    ): DavDeviceCalendarPushResult {
        var binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
        require(binding.source.deviceKey == deviceKey &&
            binding.source.kind == DavDeviceKind.CALENDAR)
        val operation = binding.operations.single { it.id == operationId }
        // outcome accepts only the operation kinds and origins that push, kept and resumePrepared
        // create, and a payload whose source matches the binding.
        require(
            operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
                (
                    operation.origin == DavDeviceOperationOrigin.USER_CHANGE ||
                        davCalendarReconnectUpdateOperation(binding, operation)
                    ),
        )
        require(DavDeviceCalendarPushPayload.decode(operation.payloadReference).source == binding.source)
        val payload = DavDeviceCalendarPushPayload.decode(operation.payloadReference)
        // An unconfirmed operation, or one with no result recorded in its payload, is reported
        // with the binding's error key, or with the default push_unknown key when that key is
        // empty.
        if (operation.state != DavDeviceOperationState.CONFIRMED ||
            payload.result == null
        ) {
            return DavDeviceCalendarPushResult.Blocked(
                binding.errorKey.ifEmpty { "device.calendar.push_unknown" },
            )
        }
        /*
         * A client-side reply is handed to the outbox once and acknowledged in
         * the operation payload; the reply receipt is released afterwards.
         * Any failure on the way leaves the handoff pending.
         */
        val reply = payload.reply
        if (
            reply != null &&
            reply.agent == DavCalendarReplyAgent.CLIENT
        ) {
            val replyOutbox = outbox ?: defaultMailOutbox()
            val replyOperation = davCalendarReplyMailOperation(operationId)
            try {
                // The outbox is asked for an already prepared reply first, so a call repeated
                // after a failed acknowledgement does not enqueue the mail twice.
                if (reply.handoffPending) {
                    val existing = replyOutbox.preparedCalendarReply(
                        reply.mailAccountKey,
                        replyOperation,
                    )
                    if (existing != null) {
                        check(existing.retainCalendarReplyReceipt)
                    } else {
                        // The reply mail is built from the proposed document and the participants
                        // recorded in the payload.
                        val proposed = originals.load(payload.proposed)
                        val replyDraft = prepareDavCalendarDeviceReply(
                            plan = reply,
                            document = proposed,
                            participants = payload.participantAddresses,
                            schemaVersion = payload.schemaVersion,
                            operationId = operationId,
                        )
                        replyOutbox.enqueuePreparedCalendarReplyOnce(
                            draft = replyDraft,
                            retainReceipt = true,
                        )
                    }
                    // The operation must be unchanged since it was read above; otherwise check
                    // throws and the handoff stays pending.
                    val fresh = bindings.get(bindingId)
                        ?: throw DavDeviceBindingChanged()
                    check(fresh.operations.single { it.id == operationId } == operation)
                    val acknowledged = operation.copy(
                        payloadReference = payload.copy(
                            reply = reply.copy(handedOff = true),
                        ).encode(),
                    )
                    // replace with expected = fresh and a raised revision persists handedOff, and
                    // the reassigned binding makes AwaitingNative carry the acknowledged copy.
                    binding = bindings.replace(
                        expected = fresh,
                        replacement = fresh.copy(
                            revision = fresh.revision + 1,
                            operations = fresh.operations.map { item ->
                                if (item.id == operationId) {
                                    acknowledged
                                } else {
                                    item
                                }
                            },
                        ),
                    )
                }
                // The receipt is released on every confirmed client reply, including ones
                // acknowledged by an earlier call.
                replyOutbox.releaseCalendarReplyReceipt(
                    reply.mailAccountKey,
                    replyOperation,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                return DavDeviceCalendarPushResult.Blocked(
                    "device.calendar.reply_handoff_pending",
                )
            }
        }
        // Without a client reply, the binding returned is the one read at the start of outcome.
        return DavDeviceCalendarPushResult.AwaitingNative(
            binding = binding,
            operationId = operation.id,
        )
    }

    /**
     * Codes are prefixed, so "push_rights" becomes "device.calendar.push_rights".
     */
    private fun blocked(code: String) =
        DavDeviceCalendarPushResult.Blocked("device.calendar.$code")

    companion object {
        // One Mutex for the whole process serializes writes across all instances, bindings and
        // devices; it is not reentrant, so code holding it must not call another locked method.
        private val pushLock = Mutex()
    }
}
