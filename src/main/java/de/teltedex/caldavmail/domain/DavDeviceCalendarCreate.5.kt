/*
 * Checks whether device-side calendar creates can become or advance push-create operations.
 * Captured rows are encoded as native baselines with dirty forced to "0". Start and
 * result-transition checks decode the operation payload and compare it with the binding and with
 * other push creates. Component matching pairs each projected event with exactly one native row
 * and rejects any differing field, attendee or reminder. Most checks wrap require in runCatching,
 * so a failed condition or a payload that fails to decode yields false.
 */
package de.teltedex.caldavmail.domain

/**
 * True only if _sync_id, original_sync_id and each of sync_data1 through sync_data10 are null or
 * empty.
 */
fun davCalendarNativeCreationUnmarked(row: DavDeviceCalendarRow): Boolean =
    row["_sync_id"].isNullOrEmpty() && row["original_sync_id"].isNullOrEmpty() &&
        (1..10).all { row["sync_data$it"].isNullOrEmpty() }

/**
 * True for a parked or not-yet-applied create from this binding's source that has no result yet;
 * an undecodable payload counts as false.
 */
fun davCalendarCreateInactive(binding: DavDeviceBinding, op: DavDeviceOperation): Boolean =
    op.kind == DavDeviceOperationKind.PUSH_CREATE &&
        op.state in setOf(DavDeviceOperationState.NOT_APPLIED, DavDeviceOperationState.SUSPENDED) &&
        runCatching {
            val p = DavDeviceCalendarCreatePayload.decode(op.payloadReference)
            p.source == binding.source && p.result == null
        }.getOrDefault(false)

/**
 * Confirmed creates are still awaiting claim unless their claim is complete or their re-creation
 * is acknowledged.
 */
fun davCalendarCreatesAwaitingClaim(binding: DavDeviceBinding): List<DavDeviceOperation> =
    binding.operations.filter {
        it.kind == DavDeviceOperationKind.PUSH_CREATE && it.state == DavDeviceOperationState.CONFIRMED &&
            !davCalendarCreateClaimCompleted(binding, it.id) &&
            !davCalendarRecreationAcknowledged(binding, it)
    }

fun captureDavCalendarCreateFrames(
    inventory: DavDeviceCalendarInventory,
    ids: Set<String>,
): Map<String, String> {
    // Requested ids are compared with the string form of each row id.
    val rows = inventory.events.filter { it.id.toString() in ids }
    // Every requested id must be found, and each row must be undeleted with dirty "0" or "1".
    // Otherwise IllegalArgumentException is thrown, because this function does not catch it.
    require(rows.size == ids.size && rows.all {
        it["dirty"] in setOf("0", "1") && it["deleted"] == "0"
    })
    // Baselines are captured with dirty overridden to "0", so a frame from a dirty row encodes
    // like a clean one; frames are keyed by row id string.
    return rows.associate { row ->
        row.id.toString() to DavDeviceCalendarNativeBaseline
            .capture(
                inventory,
                DavDeviceCalendarRow.of(row.values + ("dirty" to "0")),
            )
            .encode()
    }
}

fun davCalendarCreateCanStart(binding: DavDeviceBinding, op: DavDeviceOperation): Boolean = runCatching {
    val p = DavDeviceCalendarCreatePayload.decode(op.payloadReference)
    // The operation's entityKey must be the key derived from the payload's resource id.
    require(binding.source == p.source && p.result == null && op.entityKey == davCalendarResourceKey(p.resourceId))
    require(davCalendarCreateMappingPermitted(binding, op, p))
    for (other in binding.operations.filter {
        it.id != op.id && it.kind == DavDeviceOperationKind.PUSH_CREATE
    }) {
        // An undecodable payload on any other push create also makes the result false.
        val q = DavDeviceCalendarCreatePayload.decode(other.payloadReference)
        // Overlapping native frames are only allowed for a parked or acknowledged re-creation of the same resource.
        require(
            q.nativeFrames.keys.none { it in p.nativeFrames } ||
                (other.state in setOf(DavDeviceOperationState.SUSPENDED, DavDeviceOperationState.NOT_APPLIED) ||
                    p.recreation != null && davCalendarRecreationAcknowledged(binding, other)) &&
                q.resourceId == p.resourceId &&
                q.proposed.id == p.proposed.id,
        )
    }
    // Reached only when every check above passed.
    true
}.getOrDefault(false)

fun davCalendarCreateResultTransition(
    binding: DavDeviceBinding,
    old: DavDeviceOperation,
    next: DavDeviceOperation,
): Boolean = runCatching {
    // Only DISPATCHING to CONFIRMED is accepted, and copying old with next's payload and state
    // must give next exactly, so no other operation field may change.
    require(binding.source.kind == DavDeviceKind.CALENDAR && old.kind == DavDeviceOperationKind.PUSH_CREATE &&
        (old.origin == DavDeviceOperationOrigin.USER_CHANGE ||
            davCalendarRecreationOperation(binding, old) ||
            davCalendarReconnectCreateOperation(binding, old)) &&
        old.state == DavDeviceOperationState.DISPATCHING &&
        next.state == DavDeviceOperationState.CONFIRMED &&
        old.copy(payloadReference = next.payloadReference, state = next.state) == next)
    val a = DavDeviceCalendarCreatePayload.decode(old.payloadReference)
    val c = DavDeviceCalendarCreatePayload.decode(next.payloadReference)
    // The new payload may differ from the old only in result and resultVersion, and it must add a
    // result the old one lacked.
    require(
        a.source == binding.source && a.result == null && c.result != null &&
            c.copy(result = null, resultVersion = "") == a,
    )
    true
}.getOrDefault(false)

/**
 * Returns the native value in the form used for comparison with projected values. Fields absent
 * from the row fall back to the listed defaults, or to null for unlisted fields.
 */
internal fun davCalendarCreationNativeValue(field: String, row: DavDeviceCalendarNativeBaseline): String? =
    when {
        // A master row with rdate but no rrule is read as a one-occurrence daily rule.
        field == "rrule" && row.event["rrule"].isNullOrEmpty() &&
            !row.event["rdate"].isNullOrEmpty() && row.event["originalInstanceTime"].isNullOrEmpty() ->
            "FREQ=DAILY;COUNT=1"
        // Derived from whether attendee rows exist, not from a stored column.
        field == "hasAttendeeData" -> if (row.attendees.isEmpty()) "0" else "1"
        // Normalization depends on the row's allDay flag and event timezone.
        field in setOf("rdate", "exdate") && !row.event[field].isNullOrEmpty() ->
            normalizeDavCalendarCreationDates(
                row.event[field]!!, row.event["allDay"] == "1", row.event["eventTimezone"].orEmpty(),
            )
        // A missing end timezone reads as UTC for all-day rows and as the start timezone
        // otherwise.
        field == "eventEndTimezone" && row.event[field].isNullOrEmpty() ->
            if (row.event["allDay"] == "1") "UTC" else row.event["eventTimezone"]
        else -> row.event[field] ?: mapOf(
            "allDay" to "0", "eventStatus" to "1", "availability" to "0", "accessLevel" to "0",
            "selfAttendeeStatus" to "0", "isOrganizer" to "1", "hasAlarm" to "0",
        )[field]
    }

/**
 * Keeps only the given fields, with missing values as empty strings, so extra child columns do not
 * affect the encoded comparison.
 */
internal fun davCalendarProjectedNativeChildren(
    rows: List<DavDeviceCalendarRow>,
    fields: Set<String>,
) = encodeDavCalendarChildren(
    rows.map { r -> fields.associateWith { r[it].orEmpty() } },
)

fun davCalendarCreateComponentRows(
    binding: DavDeviceBinding,
    p: DavDeviceCalendarCreatePayload,
    projected: List<DavDeviceProjectedCalendarEvent>,
    calendar: DavDeviceCalendarRow,
): Map<String, DavDeviceCalendarNativeBaseline> = davCalendarMatchComponentRows(
    binding,
    p.nativeFrames.values.map(DavDeviceCalendarNativeBaseline::decode),
    projected,
    calendar,
)

private fun unsupportedCalendarCreateComponentRows(): Nothing =
    throw DavDeviceCalendarProjectionUnsupported("native_create_content")

/**
 * Every projected event must map to exactly one row; any mismatch throws
 * DavDeviceCalendarProjectionUnsupported.
 */
internal fun davCalendarMatchComponentRows(
    binding: DavDeviceBinding,
    rows: List<DavDeviceCalendarNativeBaseline>,
    projected: List<DavDeviceProjectedCalendarEvent>,
    calendar: DavDeviceCalendarRow,
    nativeUidAlias: String? = null,
): Map<String, DavDeviceCalendarNativeBaseline> {
    // Counts must agree, and the projected entity keys must be distinct.
    if (projected.size != rows.size ||
        projected.map { it.entityKey }.toSet().size != rows.size
    ) unsupportedCalendarCreateComponentRows()
    // With an alias, the master is the single row without originalInstanceTime; it is null when
    // there are zero or several.
    val aliasMaster = nativeUidAlias?.let {
        rows.singleOrNull { r -> r.event["originalInstanceTime"].isNullOrEmpty() }?.event
    }
    if (nativeUidAlias != null) {
        // The master's uid2445 must equal the alias. Every other row must be an exception of the
        // master, with no uid or the alias as uid. All projected events must share one uid that
        // differs from the alias. A failure here throws IllegalArgumentException.
        require(
            aliasMaster != null && !nativeUidAlias.isBlank() &&
                aliasMaster["uid2445"] == nativeUidAlias &&
                rows.all { r -> r.event.id == aliasMaster.id || (
                    r.event["original_id"] == aliasMaster.id.toString() &&
                        (r.event["uid2445"].isNullOrEmpty() || r.event["uid2445"] == nativeUidAlias)
                ) } &&
                projected.map { it.originalComponent.uid }.toSet().size == 1 &&
                projected.none { it.originalComponent.uid == nativeUidAlias },
        )
    }
    val owner = davCalendarConfiguredSetup(binding, calendar).owner(binding)
    return projected.associate { event ->
        val row = rows.singleOrNull {
            it.event["originalInstanceTime"]?.toLongOrNull() == event.originalStart
        } ?: unsupportedCalendarCreateComponentRows()
        davCalendarNativeValues(event, owner).forEach { (field, value) ->
            val actual = davCalendarCreationNativeValue(field, row)
            // An empty native uid is tolerated when there is no alias, or on an alias exception
            // row.
            val unresolvedNativeUid = field == "uid2445" && actual.isNullOrEmpty() &&
                (nativeUidAlias == null || row.event.id != aliasMaster!!.id &&
                    row.event["original_id"] == aliasMaster.id.toString())
            // With an alias, the native uid is compared with the alias instead of the projected
            // uid.
            if (!unresolvedNativeUid &&
                !davCalendarNativeValueEquivalent(
                    field,
                    actual,
                    if (field == "uid2445" && nativeUidAlias != null) nativeUidAlias else value,
                )
            ) {
                unsupportedCalendarCreateComponentRows()
            }
        }
        // Attendees carrying identity or namespace data reject, as do attendee or reminder lists
        // that differ after projection onto the compared fields.
        if (row.attendees.any { !it["attendeeIdentity"].isNullOrEmpty() ||
                !it["attendeeIdNamespace"].isNullOrEmpty() } ||
            davCalendarProjectedNativeChildren(
                row.attendees,
                setOf("attendeeName", "attendeeEmail", "attendeeRelationship", "attendeeType", "attendeeStatus"),
            ) != encodeDavCalendarChildren(davCalendarNativeAttendees(event, owner)) ||
            davCalendarProjectedNativeChildren(row.reminders, setOf("minutes", "method")) !=
            encodeDavCalendarChildren(event.reminders)
        ) unsupportedCalendarCreateComponentRows()
        event.entityKey to row
    }
}
