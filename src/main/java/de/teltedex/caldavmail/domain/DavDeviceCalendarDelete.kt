/*
 * Plans, validates and later confirms a user-initiated pull delete of one calendar resource
 * against a device calendar inventory. deletePayload decodes the operation payload and checks it
 * against the binding. prepareDavDeviceCalendarDelete then checks the current inventory and
 * returns an ordered change batch: assertions first, then child-row deletes, then event deletes.
 * After the batch runs, observeDavDeviceCalendarDelete uses the same payload to check that nothing
 * of the resource remains. The event ids to delete come from the payload mappings plus, when a
 * keep request is named, the `_id` values in that keep's local frames.
 */
package de.teltedex.caldavmail.domain

/**
 * Returns true only for a not-applied, user-change pull delete whose payload decodes and names the
 * binding's source; a payload that fails to decode yields false instead of throwing.
 */
fun davCalendarDeleteSettled(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean = op.kind == DavDeviceOperationKind.PULL_DELETE &&
    op.origin == DavDeviceOperationOrigin.USER_CHANGE &&
    op.state == DavDeviceOperationState.NOT_APPLIED &&
    runCatching { DavDeviceCalendarDeletePayload.decode(op.payloadReference).source == binding.source }
        .getOrDefault(false)

/**
 * Every check here uses require, so any mismatch throws IllegalArgumentException; the operation
 * may belong to an older generation than the binding, but not a newer one.
 */
internal fun deletePayload(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): DavDeviceCalendarDeletePayload {
    require(
        binding.source.kind == DavDeviceKind.CALENDAR &&
            op.kind == DavDeviceOperationKind.PULL_DELETE &&
            op.origin == DavDeviceOperationOrigin.USER_CHANGE &&
            op.generation <= binding.generation,
    )
    val p = DavDeviceCalendarDeletePayload.decode(op.payloadReference)
    // List equality means the payload mappings must match the binding's current mappings for this
    // resource element for element and in the same order.
    require(
        p.source == binding.source && op.entityKey == davCalendarResourceKey(p.resourceId) &&
            binding.mappings.filter { it.resourceId == p.resourceId } == p.mappings,
    )
    // An empty keepRequestId means no keep request is involved, so the binding must not keep the
    // resource; otherwise the operation must resolve to a kept pull-delete request.
    require(
        if (p.keepRequestId.isEmpty()) {
            !binding.keepsCalendarResource(p.resourceId)
        } else {
            davCalendarKeptPullDeleteRequest(binding, op) != null
        },
    )
    // The expected provider version must be exactly 64 lowercase hex characters, and the expected
    // remote version must not be blank.
    require(Regex("[a-f0-9]{64}").matches(op.expectedProviderVersion) && op.expectedRemoteVersion.isNotBlank())
    return p
}

suspend fun prepareDavDeviceCalendarDelete(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    before: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
): List<DavCalendarChange> {
    val p = deletePayload(binding, op)
    // Preparing is stricter than decoding: the generation must match exactly, and the operation
    // must be in the middle of dispatching.
    require(binding.phase == DavDevicePhase.ACTIVE && binding.generation == op.generation &&
        binding.direction != DavDeviceDirection.DEVICE_TO_DAV && op.state == DavDeviceOperationState.DISPATCHING)
    // If the inventory revision or the encoded calendar has drifted from what the operation
    // recorded, nothing is planned.
    if (before.revision != op.expectedProviderVersion || before.calendar.encode() != p.calendarSignature) {
        throw DavDeviceCalendarWritePreconditionChanged()
    }
    val request = davCalendarKeptPullDeleteRequest(binding, op)
    if (request == null) {
        // The review runs on a copy of the binding in which this operation is already CONFIRMED,
        // so the resource is judged as if the delete had settled.
        val proof = binding.copy(
            operations = binding.operations.map {
                if (it.id == op.id) it.copy(state = DavDeviceOperationState.CONFIRMED) else it
            },
        )
        val review = reviewDavDeviceCalendarLocalResource(proof, p.resourceId, before, originals)
        // Any local edit, tracking-only event or reconstructed baseline blocks the delete.
        if (review.hasChanges || review.events.any { it.trackingOnly || it.legacyBaselineReconstructed }) {
            throw DavDeviceCalendarBaselineUnavailable("local_changes")
        }
        // checkNotNull throws if a reviewed event has no current row.
        val rows = review.events.map { checkNotNull(it.current) }
        return davCalendarResourceDeleteChanges(binding, p, before, rows)
    }
    originals.load(p.original)
    originals.load(p.remoteOriginal)
    if (!davCalendarKeptResourceUnchanged(binding, request, before)) {
        throw DavDeviceCalendarBaselineUnavailable("local_changes")
    }
    // On the kept path, rows are picked from the inventory by provider id instead of coming from
    // the review.
    val ids = davCalendarResourceDeleteIds(binding, p)
    val rows = before.events.filter { ids.contains(it.id.toString()) }
    return davCalendarResourceDeleteChanges(binding, p, before, rows)
}

fun davCalendarResourceDeleteChanges(
    binding: DavDeviceBinding,
    p: DavDeviceCalendarDeletePayload,
    before: DavDeviceCalendarInventory,
    rows: List<DavDeviceCalendarRow>,
): List<DavCalendarChange> {
    val kept = davCalendarResourceDeletePair(binding, p)
    // Sync ids are built for every mapped entity key and, when a keep applies, for every key in
    // the kept local frames.
    val keys = p.mappings.map { it.entityKey } + kept?.snapshot?.localFrames.orEmpty().keys
    val syncIds = keys.associateWith { davCalendarSyncId(binding.id, p.resourceId, it) }
    // Counts the rows tagged with this binding and resource key, or carrying one of those sync
    // ids; the batch assertions receive this count.
    val count = rows.count {
        (it["sync_data1"] == binding.id && it["sync_data2"] == davCalendarResourceKey(p.resourceId)) ||
            syncIds.values.contains(it["_sync_id"])
    }
    val changes = davCalendarBatchAssertions(binding, p.resourceId, before, rows, syncIds, count).toMutableList()
    val ids = davCalendarResourceDeleteIds(binding, p)
    changes += davCalendarNativeRowPresenceAssertions(before.calendar.id, ids, rows)
    // Ids without a current event row must not have any child rows left either.
    val missing = ids - rows.map { it.id.toString() }.toSet()
    // Ids are chunked 400 per IN clause, and each chunk adds three ASSERT changes that expect zero
    // rows; for example, 900 missing ids give 3 chunks and 9 assertions.
    missing.chunked(400).forEach { chunk ->
        listOf(DavCalendarTable.ATTENDEES, DavCalendarTable.REMINDERS, DavCalendarTable.PROPERTIES)
            .forEach { t ->
                changes += DavCalendarChange(
                    t, DavCalendarChangeKind.ASSERT,
                    "event_id IN (" + chunk.joinToString(",") { "?" } + ")", chunk, emptyMap(), emptyMap(), 0,
                )
            }
    }
    // The deletes are appended only after all the assertions.
    changes += davCalendarDeleteRows(before, rows)
    checkDavCalendarBatchSize(changes)
    return changes
}

private fun davCalendarResourceDeletePair(
    binding: DavDeviceBinding,
    p: DavDeviceCalendarDeletePayload,
): DavDeviceCalendarKeptRequest? {
    if (p.keepRequestId.isEmpty()) return null
    // single throws when no keep, or more than one keep, has this id.
    val keep = binding.calendarKeeps.single { it.id == p.keepRequestId }
    require(keep.snapshot.resourceId == p.resourceId && davCalendarKeepPushVersion(keep) == p.keepRequestVersion)
    davCalendarKeptMembers(binding, keep.snapshot)
    return keep
}

fun davCalendarResourceDeleteIds(
    binding: DavDeviceBinding,
    p: DavDeviceCalendarDeletePayload,
): Set<String> {
    val current = p.mappings.map { it.providerId }.toSet()
    // Each kept frame must carry an `_id` string, otherwise this throws; the set union removes ids
    // already present in the mappings.
    val kept = davCalendarResourceDeletePair(binding, p)?.snapshot?.localFrames.orEmpty().values.map {
        requireNotNull(decodeDavCalendarKeptFrame(it).values["_id"]) as String
    }
    return current + kept
}

fun davCalendarDeleteRows(
    before: DavDeviceCalendarInventory,
    rows: List<DavDeviceCalendarRow>,
): List<DavCalendarChange> {
    // Each child delete expects the count seen in the inventory; for example, event 7 with two
    // reminders gives a reminders DELETE for event_id 7 with count 2. Rows with no children
    // produce no change, and all child deletes precede the event deletes.
    val changes = mutableListOf<DavCalendarChange>()
    listOf(
        DavCalendarTable.ATTENDEES to before.attendees,
        DavCalendarTable.REMINDERS to before.reminders,
        DavCalendarTable.PROPERTIES to before.extendedProperties,
    ).forEach { (t, rs) ->
        rows.forEach { row ->
            val n = rs.count { it["event_id"] == row.id.toString() }
            if (n > 0) changes += DavCalendarChange(
                t, DavCalendarChangeKind.DELETE, "event_id=?", listOf(row.id.toString()), emptyMap(), emptyMap(), n,
            )
        }
    }
    // Rows with an original_id are deleted before the rows without one.
    rows.sortedBy { row -> if (row["original_id"].isNullOrBlank()) 1 else 0 }
        .forEach { row ->
            changes += DavCalendarChange(
                DavCalendarTable.EVENTS, DavCalendarChangeKind.DELETE,
                "_id=? AND calendar_id=?", listOf(row.id.toString(), before.calendar.id.toString()), emptyMap(), emptyMap(), 1,
            )
        }
    checkDavCalendarBatchSize(changes)
    return changes
}

fun observeDavDeviceCalendarDelete(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    after: DavDeviceCalendarInventory,
): Boolean {
    val p = deletePayload(binding, op)
    return observeDavCalendarResourceAbsent(binding, p, after)
}

fun observeDavCalendarResourceAbsent(
    binding: DavDeviceBinding,
    p: DavDeviceCalendarDeletePayload,
    after: DavDeviceCalendarInventory,
): Boolean {
    // Any mismatch in binding, provider calendar or calendar signature reports the resource as not
    // yet absent.
    if (after.bindingId != binding.id) return false
    val provider = binding.provider ?: return false
    if (provider.calendarId != after.calendar.id ||
        after.calendar.encode() != p.calendarSignature
    ) return false
    val ids = davCalendarResourceDeleteIds(binding, p)
    val syncIds = p.mappings.map { davCalendarSyncId(binding.id, p.resourceId, it.entityKey) }.toSet()
    // An event still counts as present if it matches a deleted id by `_id` or `original_id`, a
    // mapped sync id, or this binding's resource tag.
    if (after.events.any {
            ids.contains(it.id.toString()) || ids.contains(it["original_id"]) ||
                syncIds.contains(it["_sync_id"]) || (it["sync_data1"] == binding.id &&
                it["sync_data2"] == davCalendarResourceKey(p.resourceId))
        }) return false
    // Child rows that still reference any deleted id also count as presence.
    return (after.attendees + after.reminders + after.extendedProperties).none { ids.contains(it["event_id"]) }
}
