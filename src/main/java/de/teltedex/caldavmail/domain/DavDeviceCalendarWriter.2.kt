/*
 * Checks whether the device calendar already holds exactly what a projection would write and, if
 * so, returns the row mappings for that resource. The entry function decodes the operation payload
 * and picks one observer: create claim, push echo, tracking only, or the canonical check. When a
 * review parent is set and the canonical check fails, it falls back to a reconnect import. The
 * canonical check matches rows by binding id, resource key and per-event sync id, and returns null
 * on any difference.
 */
package de.teltedex.caldavmail.domain

fun observeDavDeviceCalendarWrite(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    inventory: DavDeviceCalendarInventory
): DavDeviceCalendarWrittenResource? {
    validateDavCalendarWriteIdentity(binding, operation, projection)
    return when {
        // Order matters: a create id wins over a push id, which wins over the tracking flag and
        // then the review parent; the payload is decoded again for each test.
        DavDeviceCalendarWritePayload.decode(operation.payloadReference).createOperationId.isNotEmpty() ->
            observeDavDeviceCalendarCreateClaim(binding, operation, projection, inventory)
        DavDeviceCalendarWritePayload.decode(operation.payloadReference).pushOperationId.isNotEmpty() ->
            observeDavDeviceCalendarEcho(binding, operation, projection, inventory)
        DavDeviceCalendarWritePayload.decode(operation.payloadReference).trackingOnly ->
            observeDavDeviceCalendarTracking(binding, operation, projection, inventory)
        DavDeviceCalendarWritePayload.decode(operation.payloadReference).reviewParentId.isNotEmpty() ->
            observeDavDeviceCalendarCanonicalWrite(binding, operation, projection, inventory)
                ?: observeDavCalendarReconnectImport(binding, operation, projection, inventory)
        else -> observeDavDeviceCalendarCanonicalWrite(binding, operation, projection, inventory)
    }
}

fun observeDavDeviceCalendarCanonicalWrite(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    inventory: DavDeviceCalendarInventory
): DavDeviceCalendarWrittenResource? {
    validateDavCalendarWriteIdentity(binding, operation, projection)
    return observeDavCalendarCanonicalBaseline(binding, operation.id, projection, inventory)
}

fun observeDavCalendarCanonicalBaseline(
    binding: DavDeviceBinding,
    marker: String,
    projection: DavDeviceCalendarProjection,
    inventory: DavDeviceCalendarInventory
): DavDeviceCalendarWrittenResource? {
    // Inventory read for another binding or another calendar cannot match.
    if (inventory.bindingId != binding.id ||
        binding.provider?.calendarId != inventory.calendar.id) {
        return null
    }
    val capabilities = validateDavCalendarCapabilities(binding, inventory.calendar, projection)
    val selfOwner = capabilities.owner(binding)
    val resourceKey = davCalendarResourceKey(projection.resourceId)
    val manifestRows = inventory.events.filter {
        it["sync_data1"] == binding.id && it["sync_data2"] == resourceKey
    }
    // Every projected event needs exactly one tagged row; an extra or missing row means the device
    // copy differs.
    if (manifestRows.size != projection.events.size) return null
    // Throws unless exactly one event has no originalStart; that master's row id becomes the
    // original_id of every exception.
    val master = projection.events.single { it.originalStart == null }
    val masterRow = manifestRows.singleOrNull {
        it["_sync_id"] == davCalendarSyncId(binding.id, projection.resourceId, master.entityKey)
    } ?: return null
    val masterId = masterRow.id
    val mappings = projection.events.map { event ->
        val row = manifestRows.singleOrNull {
            it["_sync_id"] == davCalendarSyncId(binding.id, projection.resourceId, event.entityKey)
        } ?: return null
        val values =
            davCalendarWriteValues(binding, marker, projection, event, selfOwner) +
                ("original_id" to if (event.originalStart == null) null else masterId.toString())
        // A row counts as written only when it is clean (dirty, deleted and lastSynced all "0")
        // and every written column, alarm flag, self status, attendee set and reminder set equals
        // what the projection would produce.
        if (row["dirty"] != "0" || row["deleted"] != "0" || row["lastSynced"] != "0" ||
            values.any { (key, value) -> row[key] != value } ||
            row["hasAlarm"] != event.values["hasAlarm"] ||
            row["selfAttendeeStatus"] != event.values["selfAttendeeStatus"] ||
            canonicalChildren(
                row,
                inventory.attendees,
                setOf(
                    "attendeeName", "attendeeEmail", "attendeeRelationship",
                    "attendeeType", "attendeeStatus"
                )
            ) != encodeDavCalendarChildren(davCalendarNativeAttendees(event, selfOwner)) ||
            canonicalChildren(row, inventory.reminders, setOf("minutes", "method")) !=
            encodeDavCalendarChildren(event.reminders)
        ) return null
        // Records the native row id with its current revision and an encoded native baseline, next
        // to the projection's remote version and original.
        DavDeviceMapping(
            event.entityKey,
            projection.resourceId,
            row.id.toString(),
            projection.remoteVersion,
            davCalendarEventRevision(inventory, row),
            DavDeviceCalendarNativeBaseline.capture(inventory, row).encode(),
            projection.original
        )
    }
    return DavDeviceCalendarWrittenResource(projection.resourceId, mappings, inventory)
}

// Encodes the given fields of the child rows (attendees, reminders) belonging to an event row.
private fun canonicalChildren(
    row: DavDeviceCalendarRow,
    rows: List<DavDeviceCalendarRow>,
    fields: Set<String>
): String = encodeDavCalendarChildren(
    rows.filter { it["event_id"] == row.id.toString() }.map { child ->
        fields.associateWith { child[it].orEmpty() }
    }
)
