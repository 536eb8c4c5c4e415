/*
 * Decides whether an administration-origin PULL_UPSERT on a calendar binding may claim the native
 * rows written by an earlier confirmed PUSH_CREATE, and turns a valid claim into mappings, an
 * asserted update batch or an observed written resource. davCalendarCreateClaimParent is the gate:
 * every later step re-derives the parent create payload through it and either throws or returns
 * null when the claim does not match. The batch rewrites claimed rows to canonical values from
 * davCalendarCanonicalClaimValues, and the observe step later checks an inventory and refreshes
 * mapping baselines from it. The completed and settled checks let callers see that a create
 * already has a confirmed claim.
 */
package de.teltedex.caldavmail.domain

/**
 * True when any confirmed PULL_UPSERT names createId as its create and still passes the parent
 * check, meaning the claim for that create has finished.
 */
fun davCalendarCreateClaimCompleted(
    binding: DavDeviceBinding,
    createId: String,
): Boolean = binding.operations.any { op ->
    op.kind == DavDeviceOperationKind.PULL_UPSERT &&
        op.state == DavDeviceOperationState.CONFIRMED &&
        DavDeviceCalendarWritePayload.decode(op.payloadReference).createOperationId == createId &&
        davCalendarCreateClaimParent(binding, op) != null
}

/**
 * A not-applied or suspended claim counts as settled only when its own parent is still valid and
 * some confirmed claim for the same create already exists.
 */
fun davCalendarCreateClaimSettled(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean = op.kind == DavDeviceOperationKind.PULL_UPSERT &&
    op.state in setOf(DavDeviceOperationState.NOT_APPLIED, DavDeviceOperationState.SUSPENDED) &&
    davCalendarCreateClaimParent(binding, op) != null &&
    davCalendarCreateClaimCompleted(
        binding,
        DavDeviceCalendarWritePayload.decode(op.payloadReference).createOperationId,
    )

/**
 * Returns the parent create payload only when every check passes; a failed require, checkNotNull
 * or decode is caught by runCatching and becomes null, so null means "not a valid claim".
 */
fun davCalendarCreateClaimParent(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): DavDeviceCalendarCreatePayload? = runCatching {
    require(
        op.kind == DavDeviceOperationKind.PULL_UPSERT &&
            op.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
            binding.source.kind == DavDeviceKind.CALENDAR,
    )
    val claim = DavDeviceCalendarWritePayload.decode(op.payloadReference)
    require(claim.createOperationId.isNotEmpty() && claim.source == binding.source)
    // singleOrNull makes both a missing create and duplicate operations with that id fail.
    val parent = checkNotNull(binding.operations.singleOrNull { it.id == claim.createOperationId })
    require(
        parent.kind == DavDeviceOperationKind.PUSH_CREATE &&
            parent.state == DavDeviceOperationState.CONFIRMED &&
            (
                parent.origin == DavDeviceOperationOrigin.USER_CHANGE ||
                    davCalendarReconnectCreateOperation(binding, parent)
                ) &&
            parent.entityKey == op.entityKey,
    )
    val p = DavDeviceCalendarCreatePayload.decode(parent.payloadReference)
    // The claim must repeat the create's result, resource and participants, and its expected
    // remote version must match the create's result version by etag identity, so a remote change
    // since the create rejects the claim.
    require(
        p.source == binding.source &&
            p.result != null &&
            p.result == claim.original &&
            p.resourceId == claim.resourceId &&
            p.participantAddresses == claim.participantAddresses &&
            calendarMailEtagIdentity(p.resultVersion) ==
            calendarMailEtagIdentity(op.expectedRemoteVersion),
    )
    p
}.getOrNull()

private fun createClaimMappings(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    calendar: DavDeviceCalendarRow,
): List<DavDeviceMapping> {
    // Builds one mapping per projected event from the parent's recorded component rows, and throws
    // when the claim is not valid.
    val p = checkNotNull(davCalendarCreateClaimParent(binding, op))
    val frames = davCalendarCreateComponentRows(binding, p, projection.events, calendar)
    val owner = validateDavCalendarCapabilities(binding, calendar, projection).owner(binding)
    // Exactly one event must have no originalStart; that master's row id becomes original_id on
    // every exception row, while the master gets null.
    val masterId = frames.getValue(
        projection.events.single { it.originalStart == null }.entityKey,
    ).event.id.toString()
    return projection.events.map { event ->
        val frame = frames.getValue(event.entityKey)
        val row = DavDeviceCalendarRow.of(
            frame.event.values + davCalendarWriteValues(binding, op, projection, event, owner) +
                mapOf(
                    "original_id" to if (event.originalStart == null) null else masterId,
                    "lastSynced" to "0",
                    "hasAlarm" to event.values["hasAlarm"],
                    "selfAttendeeStatus" to event.values["selfAttendeeStatus"],
                ),
        )
        val baseline = DavDeviceCalendarNativeBaseline.of(
            row,
            frame.attendees,
            frame.reminders,
            frame.properties,
        )
        DavDeviceMapping(
            event.entityKey,
            projection.resourceId,
            row.id.toString(),
            projection.remoteVersion,
            baseline.providerVersion,
            baseline.encode(),
            projection.original,
        )
    }
}

fun prepareDavDeviceCalendarCreateClaimBatch(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    before: DavDeviceCalendarInventory,
): DavDeviceCalendarBatch {
    val payload = checkNotNull(davCalendarCreateClaimParent(binding, op))
    // The calendar must still encode to the signature stored at create time.
    require(before.calendar.encode() == payload.calendarSignature)
    val target = createClaimMappings(binding, op, projection, before.calendar)
    // No existing mapping may already cover this resource or any native row the create wrote, so a
    // row is never mapped twice.
    require(
        binding.mappings.all { mapping ->
            mapping.resourceId != projection.resourceId &&
                mapping.providerId !in payload.nativeFrames
        },
    )
    // Only rows still present are updated; the presence assertions below cover rows the create
    // recorded but the inventory lacks.
    val rows = before.events.filter { it.id.toString() in payload.nativeFrames }
    val syncIds = projection.events.associate {
        it.entityKey to davCalendarSyncId(binding.id, projection.resourceId, it.entityKey)
    }
    val changes = mutableListOf<DavCalendarChange>()
    changes += davCalendarBatchAssertions(binding, projection.resourceId, before, rows, syncIds, 0)
    changes += davCalendarNativeRowPresenceAssertions(
        before.calendar.id,
        payload.nativeFrames.keys,
        rows,
    )
    rows.forEach { current ->
        val sent = DavDeviceCalendarNativeBaseline.decode(
            payload.nativeFrames.getValue(current.id.toString()),
        )
        require(davCalendarNativeIdentityFields.all { current[it] == sent.event[it] })
        require(
            current["dirty"] in setOf("0", "1") &&
                current["deleted"] in setOf("0", "1") &&
                current["lastSynced"] == "0",
        )
        val mapping = target.single { it.providerId == current.id.toString() }
        val baseline = DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection)
        val event = projection.events.single { it.entityKey == mapping.entityKey }
        val values = davCalendarCanonicalClaimValues(
            current,
            sent,
            baseline,
            davCalendarWriteValues(binding, op, projection, event).keys,
            before,
        )
        // Each update is limited to one row of this calendar and carries only columns whose value
        // changes, leaving out keys and the fields that the mapping sets itself.
        changes += DavCalendarChange(
            DavCalendarTable.EVENTS,
            DavCalendarChangeKind.UPDATE,
            "_id=? AND calendar_id=?",
            listOf(current.id.toString(), before.calendar.id.toString()),
            values.filter {
                it.key !in setOf("_id", "calendar_id", "hasAlarm", "selfAttendeeStatus", "lastSynced") &&
                    current[it.key] != it.value
            },
            expectedCount = 1,
        )
    }
    checkDavCalendarBatchSize(changes)
    return DavDeviceCalendarBatch(binding, op, projection, before, changes, syncIds)
}

/**
 * Starts from the current row and copies the baseline value into each canonical field the device
 * has not changed since the send; identity fields are always copied. For example, a title still
 * equal to the sent title takes the baseline title, while a locally edited title is kept.
 */
fun davCalendarCanonicalClaimValues(
    current: DavDeviceCalendarRow,
    sent: DavDeviceCalendarNativeBaseline,
    baseline: DavDeviceCalendarNativeBaseline,
    canonicalFields: Set<String>,
    inventory: DavDeviceCalendarInventory,
): Map<String, String?> {
    require(davCalendarNativeIdentityFields.all { current[it] == sent.event[it] })
    require(current["dirty"] in setOf("0", "1") && current["deleted"] in setOf("0", "1") && current["lastSynced"] == "0")
    val values = current.values.toMutableMap()
    (canonicalFields - setOf("dirty", "deleted")).forEach { field ->
        if (
            field !in davCalendarNativeIdentityFields &&
            !davCalendarNativeValueEquivalent(field, current[field], sent.event[field])
        ) {
            // A field edited on the device since the send keeps its current value.
            return@forEach
        }
        values[field] = baseline.event[field]
    }
    // original_id always follows the baseline, so exception rows point at the claimed master.
    values["original_id"] = baseline.event["original_id"]
    val clean = DavDeviceCalendarRow.of(values + ("dirty" to "0"))
    // dirty becomes "0" only when the row, scored as clean, hashes to the baseline's provider
    // version; any kept local edit makes the revision differ and yields "1".
    values["dirty"] = if (
        davCalendarEventRevision(inventory, clean) != baseline.providerVersion
    ) {
        "1"
    } else {
        "0"
    }
    return values
}

fun observeDavDeviceCalendarCreateClaim(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    inventory: DavDeviceCalendarInventory,
): DavDeviceCalendarWrittenResource? {
    val target = createClaimMappings(binding, op, projection, inventory.calendar)
    // An inventory from another binding or calendar cannot confirm the claim.
    if (
        inventory.bindingId != binding.id ||
        inventory.calendar.id != binding.provider?.calendarId
    )
        return null
    val ids = target.mapTo(mutableSetOf()) { it.providerId }
    // Another row outside the claimed ones already carries this resource or one of its sync ids.
    val duplicate = inventory.events.any { row ->
        row.id.toString() !in ids && (
            row["sync_data1"] == binding.id &&
                row["sync_data2"] == davCalendarResourceKey(projection.resourceId) ||
                target.map {
                    davCalendarSyncId(binding.id, projection.resourceId, it.entityKey)
                }.contains(row["_sync_id"])
            )
    }
    if (duplicate) return null
    // A mapping whose row is absent is returned unchanged rather than failing the observation.
    val mappings = target.map { mapping ->
        val row = inventory.events.singleOrNull { it.id.toString() == mapping.providerId }
            ?: return@map mapping
        val baseline = DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection)
        // Any row with out-of-range flags or a nonzero lastSynced makes the whole observation
        // return null.
        if (
            row["dirty"] !in setOf("0", "1") ||
            row["deleted"] !in setOf("0", "1") ||
            row["lastSynced"] != "0"
        ) return null
        if (
            davCalendarNativeIdentityFields.any { row[it] != baseline.event[it] }
        ) return null
        // A row still dirty keeps the planned mapping and baseline.
        if (row["dirty"] != "0") return@map mapping
        // A clean row must match the planned revision; its baseline is then recaptured from the
        // inventory so later comparisons start from what the device holds.
        if (
            davCalendarEventRevision(inventory, row) != mapping.providerVersion
        ) return null
        val actual = DavDeviceCalendarNativeBaseline.capture(inventory, row)
        mapping.copy(
            providerVersion = actual.providerVersion,
            baselineProjection = actual.encode(),
        )
    }
    return DavDeviceCalendarWrittenResource(projection.resourceId, mappings, inventory)
}
