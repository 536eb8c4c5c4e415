/*
 * Checks and prepares the recreation of a kept calendar resource whose local copy remains but
 * whose remote copy is gone. A recreation is an administration-origin PUSH_CREATE whose payload
 * intent names a connection-review parent and a kept request. Predicate functions decide at each
 * stage whether such an operation is legitimate: mapping, writability, acknowledgement and absence
 * on the device. Before the push, the recipe functions build and re-check the document to send.
 * After a confirmed push with a result, prepareDavCalendarRecreationNative maps the request's
 * local frames onto the native baselines captured in the payload.
 */
package de.teltedex.caldavmail.domain

/**
 * Matches a lowercase hyphenated 8-4-4-4-12 hex group; the pattern has no anchors, so a
 * partial-match call also finds it inside a longer string.
 */
internal val recreationUuid = Regex(
    "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"
)

suspend fun prepareDavCalendarRecreationRecipe(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
    revisionEpochMillis: Long,
    ownRecreation: DavDeviceOperation? = null,
): DavCalendarKeptDocumentRecipe {
    // When an operation re-validates its own recipe, the inventory must still be at the provider
    // revision that operation expected.
    if (ownRecreation != null)
        require(ownRecreation.expectedProviderVersion == inventory.revision)
    // The request must be a confirmed keep on this binding, present locally, missing remotely and
    // not mid-dispatch, and a connection review must exist.
    require(
        calendarConnectionReview(binding) != null &&
            request in binding.calendarKeeps && request.state ==
            DavDeviceOperationState.CONFIRMED && request.snapshot.localPresent &&
            !request.snapshot.remotePresent && request.nativeStep?.state != DavDeviceOperationState.DISPATCHING,
    )
    // A resource that changed since the snapshot raises DavDeviceCalendarWritePreconditionChanged
    // rather than the IllegalArgumentException thrown by the require checks above.
    if (!davCalendarKeptResourceSettled(binding, request, inventory))
        throw DavDeviceCalendarWritePreconditionChanged()
    val document = loadDavCalendarKeptOriginal(binding, request.snapshot, originals)
    return prepareDavCalendarLocalChoiceRecipe(
        binding,
        request,
        inventory,
        document,
        originals,
        revisionEpochMillis,
        ownRecreation,
    )
}

fun davCalendarCreateMappingPermitted(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    p: DavDeviceCalendarCreatePayload,
) = (p.reviewParentId.isEmpty() || davCalendarReconnectCreateOperation(binding, op)) &&
    (p.recreation == null && binding.mappings.none {
        // Because && binds tighter than ||, the body splits on p.recreation. A plain create must
        // collide with no mapping by resource id or native frame. A recreation instead needs its
        // own resource still mapped and no other resource owning its frames.
        it.resourceId == p.resourceId || it.providerId in p.nativeFrames
    } || p.recreation != null && davCalendarRecreationOperation(binding, op, p) &&
    binding.calendarKeeps.singleOrNull { it.id == p.recreation.requestId }?.let { request ->
        request.state == DavDeviceOperationState.CONFIRMED && request.snapshot.resourceId ==
            p.resourceId && request.snapshot.remoteOriginal.id == p.proposed.id &&
            binding.mappings.any { it.resourceId == p.resourceId } && binding.mappings.none {
                it.resourceId != p.resourceId && it.providerId in p.nativeFrames
            }
    } == true)

// An administration-created push whose recreation intent points at a connection review of the same generation.
fun davCalendarRecreationOperation(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    payload: DavDeviceCalendarCreatePayload? = null,
) = runCatching {
    // Inside runCatching, every failed require, decode error or missing element yields false
    // instead of throwing.
    require(op.kind == DavDeviceOperationKind.PUSH_CREATE && op.origin == DavDeviceOperationOrigin.ADMINISTRATION)
    val decoded = payload ?: DavDeviceCalendarCreatePayload.decode(op.payloadReference)
    val intent = requireNotNull(decoded.recreation)
    // single throws unless exactly one operation has the parent id.
    val parent = binding.operations.single { it.id == intent.parentId }
    require(
        decoded.source == binding.source && isCalendarConnectionReview(parent) &&
            parent.generation == op.generation &&
            DavDeviceCalendarDirectionPayload.decode(parent.payloadReference).source == binding.source,
    )
}.isSuccess

fun davCalendarRecreationCanWrite(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
) = runCatching {
    val payload = DavDeviceCalendarCreatePayload.decode(op.payloadReference)
    val intent = requireNotNull(payload.recreation)
    require(
        davCalendarCreateMappingPermitted(binding, op, payload) &&
            payload.result == null && op.entityKey == davCalendarResourceKey(payload.resourceId),
    )
    // The intent's parent must be the current review in the same generation. The operation must
    // expect no remote version, since it is a create, but must pin a provider version.
    require(
        binding.phase == DavDevicePhase.SWITCHING && binding.generation == op.generation &&
            calendarConnectionReview(binding)?.id == intent.parentId &&
            op.expectedRemoteVersion.isEmpty() &&
            op.expectedProviderVersion.isNotEmpty(),
    )
    val request = binding.calendarKeeps.single { it.id == intent.requestId }
    // Each local frame maps to the native _id stored inside it. For example, frames carrying ids
    // 12 and 13 need the payload's nativeFrames keys to be exactly {"12","13"}.
    val frames = request.snapshot.localFrames.mapValues { (_, encoded) ->
        decodeDavCalendarKeptFrame(encoded).values["_id"]
    }
    require(
        request.snapshot.localPresent && !request.snapshot.remotePresent &&
            request.nativeStep?.state != DavDeviceOperationState.DISPATCHING &&
            davCalendarKeepPushVersion(request) == intent.requestVersion &&
            frames.values.toSet() == payload.nativeFrames.keys,
    )
}.isSuccess

/**
 * Yields the parent review's source only for a valid recreation operation, otherwise null.
 */
fun davCalendarRecreationSource(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
) = if (davCalendarRecreationOperation(binding, op)) {
    davCalendarReviewParentSource(
        binding,
        requireNotNull(DavDeviceCalendarCreatePayload.decode(op.payloadReference).recreation).parentId,
    )
} else null

/**
 * The size check throws when any requested id is absent from the inventory, e.g. ids {"5","9"}
 * with only event 5 gives 1 ≠ 2.
 */
fun captureDavCalendarRecreationFrames(
    inventory: DavDeviceCalendarInventory,
    ids: Set<String>,
) = inventory.events.filter { it.id.toString() in ids }.also { require(it.size == ids.size) }
    .associate { event ->
        event.id.toString() to DavDeviceCalendarNativeBaseline.capture(inventory, event).encode()
    }

/**
 * Yields the decoded payload only for a confirmed recreation whose payload already records a
 * result.
 */
fun davCalendarKnownRecreation(binding: DavDeviceBinding, operationId: String) =
    binding.operations.singleOrNull {
        it.id == operationId && it.state == DavDeviceOperationState.CONFIRMED
    }?.takeIf { davCalendarRecreationOperation(binding, it) }?.let {
        DavDeviceCalendarCreatePayload.decode(it.payloadReference).takeIf {
            p -> p.result != null
        }
    }

/**
 * A known recreation counts as acknowledged once its kept request lists the operation among
 * completed transfers, or once that request is deleted. Every other case gives false.
 */
fun davCalendarRecreationAcknowledged(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
) = davCalendarKnownRecreation(binding, operation.id)?.let { requireNotNull(it.recreation).requestId }?.let { requestId ->
    binding.calendarKeeps.any { it.id == requestId && operation.id in it.completedTransfers } ||
        davCalendarKeptRequestDeleted(binding, requestId)
} ?: false

fun davCalendarRecreationNativeResourceAbsent(
    binding: DavDeviceBinding,
    resourceId: String,
    frames: Map<String, String>,
    inventory: DavDeviceCalendarInventory,
): Boolean {
    // requireNotNull throws if any frame lacks an _id.
    val ids = frames.values.mapTo(mutableSetOf()) { requireNotNull(decodeDavCalendarKeptFrame(it).values["_id"]) }
    val syncIds = frames.keys.mapTo(mutableSetOf()) { davCalendarSyncId(binding.id, resourceId, it) }
    // An event counts as present if it matches a frame id, is an exception of one (original_id),
    // carries a derived sync id, or carries this binding's sync_data pair for the resource.
    val eventsAbsent = inventory.events.none {
        it.id.toString() in ids || it["original_id"] in ids || it["_sync_id"] in syncIds ||
            it["sync_data1"] == binding.id && it["sync_data2"] == davCalendarResourceKey(resourceId)
    }
    // Attendees, reminders and extended properties are concatenated so that any child row still
    // pointing at a frame id also counts as present.
    return eventsAbsent && (inventory.attendees + inventory.reminders + inventory.extendedProperties)
        .none { it["event_id"] in ids }
}

suspend fun prepareDavCalendarRecreationNative(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    operationId: String,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
): DavDeviceCalendarKeptNativeStep {
    // Only allowed while the binding is switching or stopping.
    require(
        binding.phase in setOf(DavDevicePhase.SWITCHING, DavDevicePhase.STOPPING) &&
            request in binding.calendarKeeps,
    )
    val payload = requireNotNull(davCalendarKnownRecreation(binding, operationId))
    val intent = requireNotNull(payload.recreation)
    // The request version must match the intent, and the operation must not already be in
    // completedTransfers.
    require(
        request.id == intent.requestId && request.state == DavDeviceOperationState.CONFIRMED &&
            davCalendarKeepPushVersion(request) == intent.requestVersion &&
            operationId !in request.completedTransfers,
    )
    // The device calendar must encode identically to the signature stored at push time.
    require(inventory.calendar.encode() == payload.calendarSignature)
    // The loaded historical document is discarded here.
    originals.load(intent.historical)
    val result = requireNotNull(payload.result)
    val resource = CalDavResource(
        payload.resourceId,
        payload.resultVersion,
        originals.load(result).text,
    )
    val projection = prepareDavDeviceCalendarProjection(
        resource,
        originals,
        result,
        request.snapshot.participants,
        request.snapshot.schemaVersion,
    )
    // Local frames are rewritten to the native baselines captured for the recreation.
    val frameSet = request.snapshot.localFrames.mapValues { (_, encoded) ->
        val id = requireNotNull(decodeDavCalendarKeptFrame(encoded).values["_id"])
        // getValue throws if the payload has no baseline for a frame's id.
        encodeDavCalendarKeptFrame(
            davCalendarKeptFrame(
                DavDeviceCalendarNativeBaseline.decode(payload.nativeFrames.getValue(id)),
            ),
        )
    }
    val step = prepareKeptNativeFrames(
        binding,
        request,
        operationId,
        intent.requestVersion,
        frameSet,
        intent.nativeTargets,
        result,
        payload.resultVersion,
        inventory,
        true,
        request.snapshot.schemaVersion,
        emptyMap(),
        projection,
        true,
    )
    // The checkpoint is stamped with the current generation and remotePresent = true, because the
    // confirmed push has recreated the remote copy.
    return step.copy(
        checkpoint = step.checkpoint.copy(generation = binding.generation, remotePresent = true),
        recreationOperationId = operationId,
    )
}

suspend fun validateDavCalendarRecreationRecipe(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    p: DavDeviceCalendarCreatePayload,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
) {
    val intent = requireNotNull(p.recreation)
    val request = binding.calendarKeeps.single { it.id == intent.requestId }
    // A changed push version or remote original makes the intent stale.
    if (davCalendarKeepPushVersion(request) != intent.requestVersion ||
        request.snapshot.remoteOriginal != intent.historical
    ) throw DavDeviceCalendarWritePreconditionChanged()
    // Passing the operation as ownRecreation ties the inventory revision to its
    // expectedProviderVersion.
    val recipe = prepareDavCalendarRecreationRecipe(
        binding,
        request,
        inventory,
        originals,
        intent.revisionEpochMillis,
        operation,
    )
    // The proposed document must equal the rebuilt recipe text exactly, with the same native
    // targets and no native creates.
    require(
        originals.load(p.proposed).text == recipe.text &&
            recipe.nativeTargets == intent.nativeTargets && recipe.nativeCreates.isEmpty(),
    )
}
