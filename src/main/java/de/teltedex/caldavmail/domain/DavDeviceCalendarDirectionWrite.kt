/*
 * Handles changing a calendar's sync direction for a device binding. It decides when a
 * CONFIGURE_CALENDAR operation counts as settled and which phase it completes into, and it builds
 * the batch of provider changes that applies the new direction. The batch builder checks the
 * binding, the operation, the decoded payload and a snapshot inventory against each other. It then
 * emits ASSERT changes guarding every snapshotted row, followed by one calendar UPDATE. That
 * UPDATE writes the marker into "cal_sync3", and davCalendarDirectionObserved later looks for the
 * same marker, so both must derive it from the same binding and operation.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.domain.DavCalendarChangeKind.ASSERT
import de.teltedex.caldavmail.domain.DavCalendarChangeKind.UPDATE
import de.teltedex.caldavmail.domain.DavCalendarTable.ATTENDEES
import de.teltedex.caldavmail.domain.DavCalendarTable.CALENDARS
import de.teltedex.caldavmail.domain.DavCalendarTable.EVENTS
import de.teltedex.caldavmail.domain.DavCalendarTable.PROPERTIES
import de.teltedex.caldavmail.domain.DavCalendarTable.REMINDERS

/**
 * Besides the listed checks, a suspended administrative CONFIGURE_CALENDAR settles when the
 * binding is active, has a newer generation, or is detached while the operation carries a calendar
 * connection payload. Because of short-circuiting, the payload is decoded only after those
 * conditions pass.
 */
internal fun davCalendarOperationSettled(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean = davCalendarImportRestoreSettled(binding, op) ||
    davCalendarReplyInactive(binding, op) ||
    davCalendarFollowingInactive(binding, op) ||
    davCalendarEchoSettled(binding, op) ||
    davCalendarCreateInactive(binding, op) ||
    davCalendarCreateClaimSettled(binding, op) ||
    davCalendarKeptPushInactive(binding, op) ||
    davCalendarDeleteSettled(binding, op) ||
    davCalendarPushDeleteSettled(binding, op) ||
    (
        op.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR &&
            op.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
            op.state == DavDeviceOperationState.SUSPENDED &&
            (
                binding.phase == DavDevicePhase.ACTIVE ||
                    op.generation < binding.generation ||
                    (
                        binding.phase == DavDevicePhase.DETACHED &&
                            hasCalendarConnectionPayload(op)
                        )
                ) &&
            DavDeviceCalendarDirectionPayload.decode(op.payloadReference).source == binding.source
        )

/**
 * DETACHED requires a reconnect request, and then only if the operation is suspended or the
 * payload rolls back another one. For example, a dispatching reconnect with empty rollbackOf still
 * yields ACTIVE.
 */
internal fun davCalendarDirectionCompletionPhase(op: DavDeviceOperation): DavDevicePhase {
    val payload = DavDeviceCalendarDirectionPayload.decode(op.payloadReference)
    return if (payload.reconnect != null &&
        (
            op.state == DavDeviceOperationState.SUSPENDED ||
                payload.rollbackOf.isNotEmpty()
            )
    ) {
        DavDevicePhase.DETACHED
    } else {
        DavDevicePhase.ACTIVE
    }
}

// The digest binds the marker to this binding, operation and payload.
internal fun davCalendarDirectionMarker(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): String {
    val payload = DavDeviceCalendarDirectionPayload.decode(op.payloadReference)
    require(op.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR && payload.source == binding.source)
    // Each field goes through CollectionFields.encode before hashing, so a different binding id,
    // source, operation id, generation or payload gives a different marker.
    return "dav-direction:" + calendarOriginalDigest(
        CollectionFields.encode(
            binding.id,
            binding.source.encode(),
            op.id,
            op.generation.toString(),
            payload.encode(),
        ).encodeToByteArray(),
    )
}

/**
 * A matching target configuration is not enough: the "cal_sync3" value must equal this operation's
 * marker, so a configuration written by another operation or generation fails.
 */
internal fun davCalendarDirectionObserved(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    state: DavDeviceCalendarConfigurationState,
): Boolean {
    val payload = DavDeviceCalendarDirectionPayload.decode(op.payloadReference)
    // Throws unless the binding still sits at the payload's previous direction.
    require(payload.source == binding.source && payload.previous == binding.direction)
    return state.matches(binding.copy(direction = payload.target), payload.setup) &&
        state.values["cal_sync3"] == davCalendarDirectionMarker(binding, op)
}

internal fun prepareDavDeviceCalendarDirectionBatch(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    before: DavDeviceCalendarInventory,
): DavDeviceCalendarDirectionBatch {
    binding.validate()
    require(
        binding.operations.contains(op) &&
            op.state == DavDeviceOperationState.DISPATCHING &&
            op.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR &&
            op.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
            op.copy(state = DavDeviceOperationState.PREPARED).canDispatch(binding),
    )
    val payload = DavDeviceCalendarDirectionPayload.decode(op.payloadReference)
    require(
        payload.source == binding.source &&
            payload.previous == binding.direction &&
            payload.target == binding.pendingDirection,
    )
    val providerAtPrepare = binding.provider
    // The snapshot must belong to this binding, to the provider's calendar, and to the exact
    // revision the operation expects.
    require(
        before.bindingId == binding.id &&
            providerAtPrepare != null &&
            before.calendar.id == providerAtPrepare.calendarId &&
            before.revision == op.expectedProviderVersion,
    )
    require(before.calendar.values.containsKey("cal_sync3"))
    // The live calendar must still match the current direction and setup before anything is
    // written.
    if (!DavDeviceCalendarConfigurationState(before.calendar.values).matches(binding, payload.setup)) {
        throw DavDeviceCalendarProjectionUnsupported("direction_configuration_changed")
    }
    val assertions = mutableListOf<DavCalendarChange>()
    assertions += davCalendarRowAssertions(CALENDARS, listOf(before.calendar))
    // This count assertion catches events added since the snapshot, while the per-row assertions
    // catch edits.
    assertions += DavCalendarChange(
        EVENTS,
        ASSERT,
        "calendar_id=?",
        listOf(before.calendar.id.toString()),
        expectedCount = before.events.size,
    )
    assertions += davCalendarRowAssertions(EVENTS, before.events)
    listOf(
        ATTENDEES to before.attendees,
        REMINDERS to before.reminders,
        PROPERTIES to before.extendedProperties,
    ).forEach { (table, rows) ->
        // Event ids are asserted in chunks to keep selection arguments bounded.
        before.events.map { it.id }.chunked(400).forEach { part ->
            assertions += DavCalendarChange(
                table,
                ASSERT,
                "event_id IN (${part.joinToString(",") { "?" }})",
                part.map(Long::toString),
                expectedCount = rows.count { it["event_id"]?.toLongOrNull() in part },
            )
        }
        assertions += davCalendarRowAssertions(table, rows)
    }
    val target = binding.copy(direction = payload.target)
    // The UPDATE comes after every assertion and must touch exactly one row.
    val changes = assertions + DavCalendarChange(
        CALENDARS,
        UPDATE,
        "_id=?",
        listOf(before.calendar.id.toString()),
        mapOf(
            "calendar_access_level" to
                payload.setup.access(target).toString(),
            "cal_sync2" to payload.setup.token(target),
            "cal_sync3" to davCalendarDirectionMarker(binding, op),
        ),
        expectedCount = 1,
    )
    checkDavCalendarBatchSize(changes)
    return DavDeviceCalendarDirectionBatch(binding, op, before, changes)
}
