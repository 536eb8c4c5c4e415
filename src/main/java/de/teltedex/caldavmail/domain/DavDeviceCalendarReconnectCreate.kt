/*
 * Recognises and gates PUSH_CREATE operations that belong to a calendar reconnect review. Every
 * predicate runs its checks inside runCatching, so a failed decode, a failed require or a missing
 * parent gives false or null instead of throwing. The structural check links a create to its
 * review parent. The write check adds conditions on the current binding state, and the source
 * lookups build on the structural check.
 */
package de.teltedex.caldavmail.domain

fun davCalendarReconnectCreateOperation(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean =
    runCatching {
        require(
            op.kind == DavDeviceOperationKind.PUSH_CREATE &&
                op.origin == DavDeviceOperationOrigin.ADMINISTRATION
        )
        val payload = DavDeviceCalendarCreatePayload.decode(op.payloadReference)
        // single throws when no operation, or more than one, has the parent id. runCatching turns
        // either case into false.
        val parent = binding.operations.single { it.id == payload.reviewParentId }
        require(
            payload.source == binding.source &&
                payload.recreation == null &&
                isCalendarConnectionReview(parent) &&
                parent.generation == op.generation &&
                op.entityKey == davCalendarResourceKey(payload.resourceId) &&
                DavDeviceCalendarDirectionPayload.decode(parent.payloadReference)
                    .source == binding.source
        )
    }.isSuccess

fun davCalendarReconnectCreateCanWrite(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean =
    runCatching {
        // The write check starts from the structural check and then adds state conditions.
        require(davCalendarReconnectCreateOperation(binding, op))
        val payload = DavDeviceCalendarCreatePayload.decode(op.payloadReference)
        // The binding must still be SWITCHING at the operation's generation, and its active
        // connection review must be this payload's parent. The payload must have no result yet, no
        // expected remote version, and a non-blank expected provider version.
        require(
            binding.phase == DavDevicePhase.SWITCHING &&
                binding.generation == op.generation &&
                calendarConnectionReview(binding)?.id == payload.reviewParentId &&
                payload.result == null &&
                op.expectedRemoteVersion.isEmpty() &&
                op.expectedProviderVersion.isNotBlank() &&
                davCalendarCreateMappingPermitted(binding, op, payload)
        )
    }.isSuccess

fun davCalendarReconnectCreateSource(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): DavDeviceSource? =
    if (davCalendarReconnectCreateOperation(binding, op)) {
        // The decode is repeated outside runCatching. It decodes the same payloadReference that
        // the preceding check already decoded successfully.
        davCalendarReviewParentSource(
            binding,
            DavDeviceCalendarCreatePayload.decode(op.payloadReference)
                .reviewParentId
        )
    } else {
        null
    }

/**
 * The lookups run in order (recreation, then reconnect create, then reconnect update), and the
 * first non-null source wins.
 */
fun davCalendarExplicitReviewSource(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): DavDeviceSource? =
    davCalendarRecreationSource(binding, op)
        ?: davCalendarReconnectCreateSource(binding, op)
        ?: davCalendarReconnectUpdateSource(binding, op)
