/*
 * Decides whether a user or reconnect PUSH_UPSERT tied to a calendar keep request is inactive,
 * valid or able to start. Each check decodes the operation's push payload and compares it with the
 * binding's keep requests, and any exception, from require or decoding, becomes false or null.
 * davCalendarKeptPushCanStart builds on davCalendarKeptPushRequest, then refuses while the native
 * step dispatches, a result exists, or another live push shares the keep request.
 */
package de.teltedex.caldavmail.domain

/**
 * True only for a not-applied or suspended push whose keep request still exists for the same
 * resource or has been deleted.
 */
fun davCalendarKeptPushInactive(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation
): Boolean = runCatching {
    require(
        operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            (operation.origin == DavDeviceOperationOrigin.USER_CHANGE ||
                davCalendarReconnectUpdateOperation(binding, operation)) &&
            operation.state in setOf(
                DavDeviceOperationState.NOT_APPLIED,
                DavDeviceOperationState.SUSPENDED
            )
    )
    val payload = DavDeviceCalendarPushPayload.decode(operation.payloadReference)
    require(
        payload.keepRequestId.isNotEmpty() &&
            payload.source == binding.source &&
            operation.entityKey == davCalendarResourceKey(payload.resourceId) &&
            (binding.calendarKeeps.any {
                it.id == payload.keepRequestId &&
                    it.snapshot.resourceId == payload.resourceId
            } || davCalendarKeptRequestDeleted(
                binding,
                payload.keepRequestId
            ))
    )
    true
}.getOrDefault(false)

/**
 * Returns the confirmed keep request behind the operation, or null when any check fails; single
 * throws on zero or duplicate ids, which also gives null.
 */
fun davCalendarKeptPushRequest(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation
): DavDeviceCalendarKeptRequest? = runCatching {
    require(
        operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            (operation.origin == DavDeviceOperationOrigin.USER_CHANGE ||
                davCalendarReconnectUpdateOperation(binding, operation))
    )
    val payload = DavDeviceCalendarPushPayload.decode(operation.payloadReference)
    require(
        payload.keepRequestId.isNotEmpty() &&
            payload.source == binding.source &&
            operation.entityKey == davCalendarResourceKey(payload.resourceId)
    )
    require(
        payload.reviewParentId.isEmpty() ||
            davCalendarReconnectUpdateOperation(binding, operation)
    )
    val request = binding.calendarKeeps.single {
        it.id == payload.keepRequestId
    }
    require(!request.snapshot.hasPresenceMetadata)
    // The request must be confirmed and match the operation's generation, and that generation may
    // not exceed the binding's.
    require(
        request.state == DavDeviceOperationState.CONFIRMED &&
            request.snapshot.resourceId == payload.resourceId &&
            request.snapshot.generation == operation.generation &&
            operation.generation <= binding.generation &&
            davCalendarKeepPushVersion(request) == payload.keepRequestVersion
    )
    require(
        payload.previous.id == request.snapshot.remoteOriginal.id &&
            payload.previous.interpretationTimeZone ==
            request.snapshot.remoteOriginal.interpretationTimeZone &&
            payload.participantAddresses == request.snapshot.participants
    )
    val members = davCalendarKeptBeforeMembers(
        binding,
        request,
        payload.keptBefore
    )
    // Before and target frames must cover the same keys, and at least one member must resolve.
    require(
        payload.keptBefore.keys == payload.keptTargets.keys &&
            members.isNotEmpty()
    )
    payload.keptBefore.keys.forEach { key ->
        val before = decodeDavCalendarKeptFrame(
            payload.keptBefore.getValue(key)
        ).values
        val target = decodeDavCalendarKeptFrame(
            payload.keptTargets.getValue(key)
        ).values
        // Identity fields may not change between the before and target frames; a missing field
        // matches only another missing one.
        require(
            davCalendarNativeIdentityFields.all {
                target[it] == before[it]
            }
        )
        // lastSynced must be "0", and dirty and deleted must each be "0" or "1", so a missing key
        // fails.
        listOf(before, target).forEach { values ->
            require(
                values["dirty"] in setOf("0", "1") &&
                    values["deleted"] in setOf("0", "1") &&
                    values["lastSynced"] == "0"
            )
        }
    }
    request
}.getOrNull()

fun davCalendarKeptPushCanStart(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation
): Boolean {
    val request = davCalendarKeptPushRequest(
        binding,
        operation
    ) ?: return false
    // A native step that is already dispatching blocks a second start.
    if (request.nativeStep?.state ==
        DavDeviceOperationState.DISPATCHING
    ) return false
    val payload = DavDeviceCalendarPushPayload.decode(
        operation.payloadReference
    )
    if (payload.result != null) return false
    // Blocks while another prepared, dispatching or confirmed push for the same keep request is
    // not yet completed; payloads that fail to decode are ignored.
    return binding.operations.none { other ->
        other.id != operation.id &&
            other.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            other.state in setOf(
                DavDeviceOperationState.PREPARED,
                DavDeviceOperationState.DISPATCHING,
                DavDeviceOperationState.CONFIRMED
            ) &&
            !davCalendarKeptPushCompleted(binding, other) &&
            runCatching {
                DavDeviceCalendarPushPayload.decode(
                    other.payloadReference
                ).keepRequestId == payload.keepRequestId
            }.getOrDefault(false)
    }
}
