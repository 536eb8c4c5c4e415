/*
 * Checks and rebuilds calendar updates that an administration reconnect review pushes to the
 * device. A push-upsert operation qualifies only when its decoded payload names a
 * connection-review parent with the same generation and the binding's source. The write check adds
 * binding phase, snapshot and version conditions on top of that test. The recipe functions rebuild
 * the local-choice document recipe from the kept request and inventory. Validation then requires
 * each rebuilt part and the final text to equal what the payload recorded.
 */
package de.teltedex.caldavmail.domain

fun davCalendarReconnectUpdateOperation(
    binding: DavDeviceBinding,
    op: DavDeviceOperation
): Boolean = try {
    require(
        op.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            op.origin == DavDeviceOperationOrigin.ADMINISTRATION
    )
    val p = DavDeviceCalendarPushPayload.decode(op.payloadReference)
    // single throws when no operation or more than one operation carries the parent id, so a
    // missing or duplicated parent yields false.
    val parent = binding.operations.single { it.id == p.reviewParentId }
    require(
        p.source == binding.source &&
            p.keepRequestId.isNotEmpty() &&
            isCalendarConnectionReview(parent) &&
            parent.generation == op.generation &&
            DavDeviceCalendarDirectionPayload.decode(parent.payloadReference).source ==
            binding.source
    )
    true
} catch (_: Throwable) {
    false
}

fun davCalendarReconnectUpdateCanWrite(
    binding: DavDeviceBinding,
    op: DavDeviceOperation
): Boolean = try {
    require(davCalendarReconnectUpdateOperation(binding, op))
    val p = DavDeviceCalendarPushPayload.decode(op.payloadReference)
    val request = requireNotNull(davCalendarKeptPushRequest(binding, op))
    // Writing needs the binding to be switching in the operation's generation and this parent to
    // still be the current review. No result may be recorded yet, both copies must be present, the
    // remote original must equal the payload's previous document, and the etag identities must
    // match.
    require(
        binding.phase == DavDevicePhase.SWITCHING &&
            binding.generation == op.generation &&
            calendarConnectionReview(binding)?.id == p.reviewParentId &&
            p.result == null &&
            request.snapshot.localPresent &&
            request.snapshot.remotePresent &&
            request.snapshot.remoteOriginal == p.previous &&
            calendarMailEtagIdentity(request.snapshot.remoteVersion) ==
            calendarMailEtagIdentity(op.expectedRemoteVersion) &&
            op.expectedProviderVersion.isNotBlank()
    )
    true
} catch (_: Throwable) {
    false
}

fun davCalendarReconnectUpdateSource(
    binding: DavDeviceBinding,
    op: DavDeviceOperation
): DavDeviceSource? {
    // Operations that are not reconnect updates give null rather than an exception; decoding below
    // cannot fail once that check passed.
    if (!davCalendarReconnectUpdateOperation(binding, op)) return null
    val p = DavDeviceCalendarPushPayload.decode(op.payloadReference)
    return davCalendarReviewParentSource(binding, p.reviewParentId)
}

fun davCalendarReconnectUpdatesAwaitingNative(
    binding: DavDeviceBinding
): List<DavDeviceOperation> = binding.operations.filter {
    // Only confirmed reconnect updates whose kept push has not completed are still waiting for the
    // native side.
    it.state == DavDeviceOperationState.CONFIRMED &&
        davCalendarReconnectUpdateOperation(binding, it) &&
        !davCalendarKeptPushCompleted(binding, it)
}

suspend fun prepareDavCalendarLocalChoiceRecipe(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
    before: CalendarOriginalDocument,
    originals: CalendarOriginalDocuments,
    revisionEpochMillis: Long,
    ownRecreation: DavDeviceOperation? = null
): DavCalendarKeptDocumentRecipe {
    val proof = davCalendarKeptProvenanceInventory(binding, request, inventory)
    val resourceId = request.snapshot.resourceId
    val review = reviewDavDeviceCalendarLocalResource(
        binding,
        resourceId,
        proof,
        originals,
        request.retainedEchoIds.toSet(),
        true,
        ownRecreation
    )
    val projected = projectDavDeviceCalendarDocument(
        before,
        request.snapshot.participants,
        request.snapshot.schemaVersion
    )
    val targets = davCalendarKeptRemoteFrames(binding, inventory, projected)
    // Each local frame must decode to a value under "_id"; requireNotNull throws for any frame
    // without one.
    val ids = request.snapshot.localFrames.mapValues {
        requireNotNull(decodeDavCalendarKeptFrame(it.value).values["_id"])
    }
    // Each provider id must match exactly one inventory event by its string id, or single throws.
    val proposed = ids.mapValues { (_, id) ->
        davCalendarKeptFrame(inventory, inventory.events.single { it.id.toString() == id })
    }
    // The union covers keys present on only one side, so their member changes are computed against
    // a null frame.
    val keys = proposed.keys + targets.keys
    val edits = keys.associateWith { key ->
        davCalendarKeptMemberChanges(targets[key], proposed[key])
            .map { davCalendarKeptUnit(it) }
            .toSet()
    }
    return prepareDavCalendarKeptDocumentRecipe(
        binding = binding,
        request = request,
        inventory = inventory,
        before = before,
        events = projected,
        nativeProviderIds = ids,
        nativeUnits = edits,
        remoteUnits = keys.associateWith { emptySet() },
        review = review,
        revisionEpochMillis = revisionEpochMillis,
        schemaVersion = request.snapshot.schemaVersion,
    )
}

suspend fun validateDavCalendarReconnectUpdateRecipe(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    p: DavDeviceCalendarPushPayload,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments
) {
    require(davCalendarReconnectUpdateCanWrite(binding, operation))
    val request = binding.calendarKeeps.single { it.id == p.keepRequestId }
    // The operation being checked is left out, so the recipe is rebuilt from the binding without
    // it.
    val withoutAcceptedSelf = binding.copy(
        operations = binding.operations.filterNot { it.id == operation.id }
    )
    val before = originals.load(p.previous)
    val recipe = prepareDavCalendarLocalChoiceRecipe(
        withoutAcceptedSelf,
        request,
        inventory,
        before,
        originals,
        p.revisionEpochMillis
    )
    // With a reply, scheduling is applied again with the server flag taken from the reply's agent,
    // and both the agent and the participation edits must match the reply.
    val expectedText = p.reply?.let {
        val scheduling = prepareDavCalendarReplyScheduling(
            recipe.text,
            p.previous.interpretationTimeZone,
            it.agent == DavCalendarReplyAgent.SERVER
        )
        require(
            scheduling.agent == it.agent &&
                recipe.participationEdits == it.edits
        )
        scheduling.text
    } ?: run {
        require(recipe.participationEdits.isEmpty())
        recipe.text
    }
    require(
        recipe.nativeBefore == p.keptBefore &&
            recipe.nativeTargets == p.keptTargets &&
            recipe.nativeCreates == p.keptCreates &&
            recipe.fields == p.nativeFields
    )
    // The final text must equal the stored proposed document exactly.
    require(expectedText == originals.load(p.proposed).text)
}
