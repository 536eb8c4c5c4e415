/*
 * Turns a device-native calendar event (a master row and its exception rows) into a push-create
 * operation that uploads a composed iCalendar original to the DAV collection, then acknowledges
 * the confirmed operation. createInternal runs under a Mutex held in the companion object: it
 * validates the binding, resumes or recovers an earlier unfinished create for the same master,
 * checks native rows and server UIDs, publishes the original, preflights the batch, revalidates,
 * then enqueues the operation and runs it through the bridge with the executor. recover,
 * resumePrepared and claimKnown drive already queued operations forward. Every path re-reads the
 * binding after running an operation and acknowledges it only when its state is CONFIRMED.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DavDeviceCalendarCreate(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    internal val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents,
    writer: DavDeviceCalendarWriter,
    principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity,
    remoteFactory: (suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote)? = null,
) {
    private val principalReader = principalReader
    /**
     * Starts from the default transactions; only the secondary constructor replaces them, and they
     * are used only when acknowledging recreation payloads.
     */
    private var recreationTransactions: DavDeviceCalendarNativeTransactions =
        defaultDavDeviceCalendarNativeTransactions()
    private val bridge = DavDeviceBridge(bindings, device)

    /**
     * The executor's remote is built from the optional remoteFactory together with this instance.
     */
    private val executor = DavDeviceCalendarCreateExecutor(
        originals = originals,
        contents = contents,
        remote = davDeviceCalendarCreateExecutor(remoteFactory, this),
    )
    /**
     * Acknowledges creates whose payload has no recreation; recreations go through
     * DavDeviceCalendarKeptNative instead.
     */
    private val claim =
        DavDeviceCalendarCreateClaim(bindings, device, originals, contents, writer)

    constructor(
        bindings: EncryptedDavDeviceBindings,
        device: String,
        source: DavDeviceCalendarSourceReader,
        originals: CalendarOriginalDocuments,
        contents: DavDeviceCalendarContents,
        writer: DavDeviceCalendarWriter,
        principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity,
        transactions: DavDeviceCalendarNativeTransactions,
        remoteFactory: (suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote)? = null,
    ) : this(bindings, device, source, originals, contents, writer, principalReader, remoteFactory) {
        recreationTransactions = transactions
    }

    private suspend fun current(id: String): DavDeviceBinding {
        // A missing binding surfaces as IllegalArgumentException; the require rejects a binding
        // that belongs to another device or is not a calendar.
        val binding = bindings.get(id) ?: throw IllegalArgumentException("Required value was null.")
        require(binding.source.deviceKey == device && binding.source.kind == DavDeviceKind.CALENDAR)
        return binding
    }

    private suspend fun active(id: String, generation: Long): DavDeviceBinding {
        val binding = current(id)
        // A new create needs an ACTIVE binding of the expected generation whose initial seed is
        // complete and whose direction allows pushing from the device; any mismatch throws
        // DavDeviceBindingChanged.
        if (binding.phase != DavDevicePhase.ACTIVE || binding.generation != generation ||
            !binding.initialSeedComplete || binding.direction == DavDeviceDirection.DAV_TO_DEVICE
        ) {
            throw DavDeviceBindingChanged()
        }
        return binding
    }

    // Acknowledges every create awaiting a claim; stops at the first one that fails.
    suspend fun claimKnown(id: String): Boolean {
        val binding = current(id)
        // With no creates awaiting a claim, all() returns true.
        return davCalendarCreatesAwaitingClaim(binding).all { acknowledge(id, it) }
    }

    companion object {
        /**
         * Held in the companion, so one lock serializes createInternal across every instance,
         * binding and device.
         */
        private val lock = Mutex()
    }

    private suspend fun acknowledge(id: String, operation: DavDeviceOperation): Boolean {
        // The recreation variant rebuilds a DavDeviceCalendarKeptNative helper on each call and
        // checks the binding it returns; single throws if the operation is absent from it or
        // appears twice.
        if (DavDeviceCalendarCreatePayload.decode(operation.payloadReference).recreation == null) {
            return claim.acknowledge(id, operation.id)
        }
        val after = DavDeviceCalendarKeptNative(
            bindings = bindings,
            deviceKey = device,
            source = source,
            originals = originals,
            contents = contents,
            native = recreationTransactions,
        ).acknowledgeRecreation(id, operation.id)
        return davCalendarRecreationAcknowledged(
            after,
            after.operations.single { it.id == operation.id },
        )
    }

    suspend fun recover(id: String, operationId: String): Boolean {
        val binding = current(id)
        // single throws when the id is unknown.
        val operation = binding.operations.single { it.id == operationId }
        require(operation.kind == DavDeviceOperationKind.PUSH_CREATE)
        // Only a DISPATCHING operation needs bridge recovery; other states go straight to the
        // re-read, so an already CONFIRMED create is just acknowledged.
        if (operation.state == DavDeviceOperationState.DISPATCHING &&
            !bridge.recover(id, operation.id, executor)
        ) {
            return false
        }
        // Re-reads the binding because recovery may have replaced the operation's state.
        val recovered = current(id).operations.single { it.id == operation.id }
        if (recovered.state != DavDeviceOperationState.CONFIRMED) return false
        return acknowledge(id, recovered)
    }

    suspend fun resumePrepared(id: String, operationId: String): Boolean {
        // The result of run is not used; the operation state read back afterwards decides the
        // outcome.
        bridge.run(id, operationId, executor)
        val operation = current(id).operations.single { it.id == operationId }
        if (operation.state != DavDeviceOperationState.CONFIRMED) return false
        return acknowledge(id, operation)
    }

    /** Creates the calendar for the given binding generation without a reviewed proposal. */
    suspend fun create(id: String, generation: Long, masterId: String): Boolean =
        createInternal(id, generation, masterId, proposal = null)

    /** Creates the calendar described by a reviewed retention proposal. */
    suspend fun createReviewed(proposal: DavCalendarUnmappedRetentionProposal): Boolean =
        createInternal(
            proposal.binding.id,
            proposal.binding.generation,
            proposal.payload.masterId,
            proposal,
        )

    /**
     * Under the shared lock, resolves the binding, checks the native master event and its
     * exceptions, publishes the composed original and runs a push-create operation for it.
     * An earlier unfinished push-create for the same master is resumed or recovered instead.
     */
    private suspend fun createInternal(
        id: String,
        generation: Long,
        masterId: String,
        proposal: DavCalendarUnmappedRetentionProposal?,
    ): Boolean = lock.withLock {
        // The proposal is revalidated before any reads, and again just before enqueueing.
        proposal?.revalidate()
        val b = if (proposal != null) {
            current(id).also {
                // A reviewed create requires the binding to equal the one reviewed, a resource not
                // yet assigned (empty resourceId), a named master, and a review parent matching
                // the binding's current connection review.
                require(
                    it == proposal.binding &&
                        proposal.payload.resourceId.isEmpty() &&
                        proposal.payload.masterId.isNotEmpty() &&
                        it.calendarConnectionReview()?.id == proposal.payload.reviewParentId
                )
            }
        } else {
            active(id, generation)
        }

        // Takes the most recent push-create whose captured frames include this master.
        val previous = b.operations.lastOrNull {
            it.kind == DavDeviceOperationKind.PUSH_CREATE &&
                DavDeviceCalendarCreatePayload.decode(it.payloadReference).nativeFrames.containsKey(masterId)
        }
        // NOT_APPLIED and SUSPENDED count as finished without effect, so a fresh create is built;
        // a PREPARED one is resumed and any other state, such as DISPATCHING, goes to recover.
        if (previous != null &&
            previous.state !in setOf(DavDeviceOperationState.NOT_APPLIED, DavDeviceOperationState.SUSPENDED)
        ) {
            return@withLock when (previous.state) {
                DavDeviceOperationState.PREPARED -> resumePrepared(id, previous.id)
                else -> recover(id, previous.id)
            }
        }

        val before = contents.inventory(b)
        // The native calendar must not have changed since the proposal was reviewed.
        if (proposal != null && before.revision != proposal.nativeRevision) {
            throw DavDeviceCalendarWritePreconditionChanged()
        }
        val master = before.events.single { it.id.toString() == masterId }
        // A master that is itself an exception instance, with original_id or originalInstanceTime
        // set, cannot be created on its own.
        if (!master["original_id"].isNullOrEmpty() || !master["originalInstanceTime"].isNullOrEmpty()) {
            throw DavDeviceCalendarProjectionUnsupported("master_identity")
        }
        // The master row together with its exception rows.
        val rows = before.events.filter { it.id == master.id || it["original_id"] == masterId }
        // A row already marked by an earlier creation is refused.
        if (rows.any { !davCalendarNativeCreationUnmarked(it) }) {
            throw DavDeviceCalendarProjectionUnsupported("resource_identity")
        }
        val ids = rows.map { it.id.toString() }.toSet()
        // None of the rows may already be mapped to a provider id.
        require(b.mappings.none { it.providerId in ids })
        val frames = captureDavCalendarCreateFrames(before, ids)

        val identity = source.identity(id, generation, principalReader)
        if (!identity.permits(DavDeviceDirection.DEVICE_TO_DAV)) {
            throw DavDeviceCalendarPushRejected("device.calendar.push_rights")
        }
        val server = source.inventory(id, generation)
        val old = previous?.let { DavDeviceCalendarCreatePayload.decode(it.payloadReference) }
        val token = newCalendarRecordId()
        // Reuses the earlier attempt's interpretation time zone so the recomposed original reads
        // times the same way.
        val context = old?.proposed?.interpretationTimeZone
            ?: normalizeCalendarOriginalTimeZone(calendarOriginalDefaultTimeZone())
        val nativeUids = rows.mapNotNull { row -> row["uid2445"]?.takeIf { it.isNotEmpty() } }.toSet()
        val oldUid = old?.let { originals.load(it.proposed).components.first().uid }
        // For example, rows carrying uid2445 values "a" and "b" give two UIDs and are rejected, as
        // is a row whose UID differs from the earlier attempt's original.
        if (nativeUids.size > 1 || (oldUid != null && nativeUids.any { it != oldUid })) {
            throw DavDeviceCalendarProjectionUnsupported("resource_identity")
        }
        // Precedence: the earlier original's UID, then the single native UID, else one built from
        // the new token.
        val uid = oldUid ?: nativeUids.singleOrNull() ?: "morga-device-$token"
        // A server resource already carrying this UID would collide with the new resource.
        if (server.resources.any { resource ->
                inspectCalendarOriginal(resource.icalendar, context).any { it.uid == uid }
            }
        ) {
            throw DavDeviceCalendarProjectionUnsupported("resource_identity")
        }
        // The same token feeds both the fallback UID and a fresh resource id, while a retry keeps
        // the earlier resource id.
        val href = old?.resourceId ?: davCalendarCreationResourceId(b.source.collectionId, token)
        val text = composeDavCalendarNativeOriginal(
            frames.values.map { DavDeviceCalendarNativeBaseline.decode(it) },
            uid,
            context,
        )
        // A first attempt publishes with the chosen time zone; a retry passes the earlier proposed
        // reference.
        val original = if (old == null) {
            originals.publish(text, interpretationTimeZone = context)
        } else {
            originals.publish(text, old.proposed)
        }

        // reviewParentId stays empty for creates made without a proposal.
        val p = DavDeviceCalendarCreatePayload(
            b.source,
            href,
            original.reference,
            before.calendar.encode(),
            frames,
            identity.mailboxAddresses,
            identity.principal.principalUrl,
            reviewParentId = proposal?.payload?.reviewParentId ?: "",
        )
        // expectedProviderVersion pins the native revision read above.
        val op = DavDeviceOperation(
            newCalendarRecordId(),
            generation,
            DavDeviceOperationKind.PUSH_CREATE,
            if (proposal == null) DavDeviceOperationOrigin.USER_CHANGE else DavDeviceOperationOrigin.ADMINISTRATION,
            davCalendarResourceKey(href),
            p.encode(),
            expectedProviderVersion = before.revision,
        )
        // Preflight runs before anything is enqueued, so a batch that cannot be prepared throws
        // with the queue untouched.
        preflight(b, op, p, before)
        // Revalidation follows all the suspending work, right before enqueueing; without a
        // proposal the binding is checked to still be active with the same generation.
        identity.revalidate()
        server.revalidate()
        if (proposal != null) {
            proposal.revalidate()
        } else {
            active(id, generation)
        }
        bridge.enqueue(b, op)
        bridge.run(id, op.id, executor)

        val result = current(id).operations.single { it.id == op.id }
        // Only a CONFIRMED result is acknowledged, through the plain claim path.
        result.state == DavDeviceOperationState.CONFIRMED && claim.acknowledge(id, op.id)
    }

    // The suspending preflight step, which builds the confirmed parent operation and the
    // dispatching claim operation, then prepares the calendar batch from the loaded write
    // projection.
    private suspend fun preflight(
        b: DavDeviceBinding,
        op: DavDeviceOperation,
        p: DavDeviceCalendarCreatePayload,
        before: DavDeviceCalendarInventory,
    ) {
        // Preflight version shared by the confirmed parent payload and the claim operation.
        val version = "\"morga-create-preflight\""
        // The parent carries the proposed original as its result, so the claim below can load it
        // as already confirmed.
        val parent = op.copy(
            payloadReference = p.copy(result = p.proposed, resultVersion = version).encode(),
            state = DavDeviceOperationState.CONFIRMED,
        )
        // The claim is a DISPATCHING PULL_UPSERT for the same entity key, linked to the create
        // through createOperationId and pinned to the native revision.
        val claim = DavDeviceOperation(
            newCalendarRecordId(), b.generation, DavDeviceOperationKind.PULL_UPSERT,
            DavDeviceOperationOrigin.ADMINISTRATION, op.entityKey,
            DavDeviceCalendarWritePayload(
                b.source, p.resourceId, p.proposed, p.participantAddresses,
                createOperationId = op.id,
            ).encode(),
            version, before.revision, DavDeviceOperationState.DISPATCHING,
        )
        // The view exists only as a local copy of the binding with both operations appended.
        val view = b.copy(operations = b.operations + parent + claim)
        val projection = loadDavDeviceCalendarWriteProjection(claim, originals)
        prepareDavDeviceCalendarBatch(view, claim, projection, before)
    }
}
