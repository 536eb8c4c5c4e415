/*
 * Handles a tracking-only calendar pull, where a user-change operation only re-stamps provider
 * rows already mapped for one resource. davCalendarTrackingRequest gates both paths through
 * trackingTarget. trackingTarget rebuilds the expected inventory from the stored baselines and
 * asks observeDavDeviceCalendarCanonicalWrite for the written resource.
 * prepareDavDeviceCalendarTrackingBatch works on the pre-write inventory and builds updates that
 * set dirty to "0" and sync_data3 to the operation id. observeDavDeviceCalendarTracking checks a
 * later inventory and returns null on any mismatch.
 */
package de.teltedex.caldavmail.domain

/**
 * Any failing require, requireNotNull or decode exception inside runCatching becomes false, so
 * callers get a yes/no. Rejecting blank and "*" versions pins the check to exact versions.
 */
fun davCalendarTrackingRequest(binding: DavDeviceBinding, op: DavDeviceOperation): Boolean = runCatching {
    require(
        binding.source.kind == DavDeviceKind.CALENDAR &&
            op.kind == DavDeviceOperationKind.PULL_UPSERT &&
            op.origin == DavDeviceOperationOrigin.USER_CHANGE &&
            op.expectedProviderVersion.isNotBlank() &&
            op.expectedRemoteVersion.isNotBlank() &&
            op.expectedProviderVersion != "*" && op.expectedRemoteVersion != "*"
    )
    val payload = DavDeviceCalendarWritePayload.decode(op.payloadReference)
    require(
        payload.trackingOnly && payload.source == binding.source && payload.pushOperationId.isEmpty() &&
            op.entityKey == davCalendarResourceKey(payload.resourceId)
    )
    val mappings = binding.mappings.filter { it.resourceId == payload.resourceId }
    // Every mapping of the resource must share the payload's original and match the expected
    // remote version by calendarMailEtagIdentity, not by raw string equality.
    require(mappings.isNotEmpty() && mappings.all {
        it.original == payload.original &&
            calendarMailEtagIdentity(it.remoteVersion) == calendarMailEtagIdentity(op.expectedRemoteVersion)
    })
    val previous = requireNotNull(davCalendarConfirmedSource(binding, payload.resourceId, payload.original, op.expectedRemoteVersion, op.id))
    // A tracking operation must leave attendees exactly as in the confirmed source.
    require(previous.participantAddresses == payload.participantAddresses)
    true
}.getOrDefault(false)

private fun trackingTarget(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    calendar: DavDeviceCalendarRow,
): DavDeviceCalendarWrittenResource {
    if (!davCalendarTrackingRequest(binding, op)) throw DavDeviceCalendarProjectionUnsupported("tracking_source")
    val mappings = binding.mappings.filter { it.resourceId == projection.resourceId }
    // The keys are compared as sets, so duplicate entity keys on either side collapse before the
    // comparison.
    require(mappings.map { it.entityKey }.toSet() == projection.events.map { it.entityKey }.toSet())
    val baselines = mappings.map { mapping ->
        DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection).also {
            // Each baseline must carry the same provider version and row id that its mapping
            // records.
            require(it.providerVersion == mapping.providerVersion && it.event.id.toString() == mapping.providerId)
        }
    }
    val expected = DavDeviceCalendarInventory.create(
        binding, calendar,
        baselines.map { DavDeviceCalendarRow.of(it.event.values + mapOf("dirty" to "0", "sync_data3" to op.id)) },
        baselines.flatMap { it.attendees }, baselines.flatMap { it.reminders }, baselines.flatMap { it.properties },
    )
    // A null result means the projection differs from what the baselines produce, and that is
    // reported as tracking_baseline.
    return observeDavDeviceCalendarCanonicalWrite(binding, op, projection, expected)
        ?: throw DavDeviceCalendarProjectionUnsupported("tracking_baseline")
}

fun prepareDavDeviceCalendarTrackingBatch(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    before: DavDeviceCalendarInventory,
): DavDeviceCalendarBatch {
    val target = trackingTarget(binding, op, projection, before.calendar)
    val key = davCalendarResourceKey(projection.resourceId)
    // Only rows whose sync_data1 holds this binding and whose sync_data2 holds this resource key
    // belong to the resource.
    val existing = before.events.filter {
        it.get("sync_data1") == binding.id &&
            it.get("sync_data2") == key
    }
    val mappings = binding.mappings.filter { it.resourceId == projection.resourceId }
    // The rows found and the mapped row ids must be the same set, so an extra or missing row
    // aborts.
    if (existing.map { it.id.toString() }.toSet() != mappings.map { it.providerId }.toSet()) {
        throw DavDeviceCalendarProjectionUnsupported("tracking_membership")
    }
    existing.forEach { row ->
        val mapping = mappings.single { it.providerId == row.id.toString() }
        // Dirty is forced to "0" before the revision is computed, so a row marked dirty "1" that
        // is otherwise unchanged still matches its mapping.
        val visible = DavDeviceCalendarRow.of(row.values + ("dirty" to "0"))
        if (row.get("dirty") !in setOf("0", "1") || row.get("deleted") != "0" ||
            davCalendarEventRevision(before, visible) != mapping.providerVersion
        ) throw DavDeviceCalendarProjectionUnsupported("tracking_changed")
    }
    val targetIds = target.mappings.associate {
        it.entityKey to davCalendarSyncId(binding.id, projection.resourceId, it.entityKey)
    }
    // The assertions come first. Then there is one UPDATE per row, keyed by id and calendar with
    // expectedCount 1, so a row that vanished or moved makes the batch fail.
    val changes = davCalendarBatchAssertions(binding, projection.resourceId, before, existing, targetIds).toMutableList()
    existing.forEach { row ->
        changes += DavCalendarChange(
            DavCalendarTable.EVENTS, DavCalendarChangeKind.UPDATE,
            "_id=? AND calendar_id=?",
            listOf(row.id.toString(), before.calendar.id.toString()),
            mapOf("dirty" to "0", "sync_data3" to op.id),
            expectedCount = 1,
        )
    }
    checkDavCalendarBatchSize(changes)
    return DavDeviceCalendarBatch(binding, op, projection, before, changes, targetIds)
}

fun observeDavDeviceCalendarTracking(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    inventory: DavDeviceCalendarInventory,
): DavDeviceCalendarWrittenResource? {
    // A foreign inventory or calendar yields null, but trackingTarget below can still throw for an
    // invalid request.
    if (inventory.bindingId != binding.id || binding.provider?.calendarId != inventory.calendar.id) return null
    val target = trackingTarget(binding, op, projection, inventory.calendar)
    val rows = inventory.events.filter {
        it.get("sync_data1") == binding.id &&
            it.get("sync_data2") == davCalendarResourceKey(projection.resourceId)
    }
    if (rows.map { it.id.toString() }.toSet() != target.mappings.map { it.providerId }.toSet()) return null
    val excluded = setOf(
        "_id", "calendar_id", "_sync_id", "uid2445",
        "original_id", "original_sync_id", "originalInstanceTime", "originalAllDay",
    )
    // Columns that must still match the stored baseline row.
    val immutable = excluded + (1..10).map { "sync_data$it" }
    target.mappings.forEach { mapping ->
        val row = rows.single { it.id.toString() == mapping.providerId }
        val baseline = DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection).event
        // Dirty and deleted may each be "0" or "1", while lastSynced must be exactly "0".
        if (row.get("dirty") !in setOf("0", "1") || row.get("deleted") !in setOf("0", "1") || row.get("lastSynced") != "0" ||
            immutable.any { row.get(it) != baseline.get(it) }
        ) return null
        // The revision is checked only on clean rows; a row with dirty "1" passes on the column
        // checks alone.
        if (row.get("dirty") == "0" && davCalendarEventRevision(inventory, row) != mapping.providerVersion) return null
    }
    return DavDeviceCalendarWrittenResource(projection.resourceId, target.mappings, inventory)
}
