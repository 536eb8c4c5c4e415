/*
 * Builds the list of guarded changes that write one remote calendar resource into a device
 * calendar provider, from a decoded write operation and its projected events. The usual path is
 * loadDavDeviceCalendarWriteProjection, then prepareDavDeviceCalendarBatch. That function first
 * runs validateDavCalendarWriteIdentity and then either hands off to the create-claim, echo or
 * tracking variant or builds a full write. A full write is a list of assertions that pin the
 * stored rows, then deletes of obsolete rows, then one insert or update per event followed by its
 * attendee and reminder inserts. New rows refer to earlier inserts by their index in that list, so
 * the order of the list matters. Column maps use a canonical sorted encoding, which makes digests
 * and fingerprints independent of map order.
 */
package de.teltedex.caldavmail.domain

/**
 * Columns the provider fills in itself; the derived set below also covers hasAlarm.
 */
val davCalendarProviderReadOnlyEventFields = setOf(
    "selfAttendeeStatus",
)

/**
 * The resulting set is {"selfAttendeeStatus", "hasAlarm"}, and these keys are stripped from native
 * values before a write.
 */
val davCalendarProviderDerivedEventFields = davCalendarProviderReadOnlyEventFields + "hasAlarm"

suspend fun loadDavDeviceCalendarWriteProjection(
    operation: DavDeviceOperation,
    originals: CalendarOriginalDocuments,
): DavDeviceCalendarProjection {
    // The payload is decoded first so that the resource id and the original reference come from
    // the operation and not from the caller.
    val payload = DavDeviceCalendarWritePayload.decode(operation.payloadReference)
    // The result is not kept, so this call matters only through any exception it throws, and it
    // runs before the original document is loaded.
    davDeviceCalendarMemberIdentity(payload.source.collectionId, payload.resourceId)
    val document = originals.load(payload.original)
    return prepareDavDeviceCalendarProjection(
        CalDavResource(payload.resourceId, operation.expectedRemoteVersion, document.text),
        originals,
        payload.original,
        payload.participantAddresses,
        payload.schemaVersion,
    )
}

/**
 * Returns normally only if the binding, the operation and the projection describe the same
 * resource; every check below throws on mismatch.
 */
fun validateDavCalendarWriteIdentity(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
) {
    binding.validate()
    require(binding.source.kind == DavDeviceKind.CALENDAR && binding.provider != null)
    // Only a PULL_UPSERT that belongs to this binding and is in DISPATCHING state can pass.
    require(operation in binding.operations &&
        operation.state == DavDeviceOperationState.DISPATCHING &&
        operation.kind == DavDeviceOperationKind.PULL_UPSERT)
    require(operation.entityKey == davCalendarResourceKey(projection.resourceId))
    val payload = DavDeviceCalendarWritePayload.decode(operation.payloadReference)
    if (payload.source != binding.source) {
        throw DavDeviceCalendarProjectionUnsupported("resource_source")
    }
    // The stored payload reference must be exactly what this source and projection encode to, with
    // only the five carried-over fields taken from the payload itself.
    require(operation.payloadReference == DavDeviceCalendarWritePayload.of(binding.source, projection)
        .copy(
            pushOperationId = payload.pushOperationId,
            trackingOnly = payload.trackingOnly,
            createOperationId = payload.createOperationId,
            reviewParentId = payload.reviewParentId,
            pendingRestore = payload.pendingRestore,
        )
        .encode())
    // Each optional parent id, when non-empty, must resolve to a matching parent operation in the
    // binding.
    require(payload.reviewParentId.isEmpty() ||
        davCalendarReconnectImportOperation(binding, operation))
    require(payload.pushOperationId.isEmpty() ||
        davCalendarEchoParent(binding, operation) != null)
    require(payload.createOperationId.isEmpty() ||
        davCalendarCreateClaimParent(binding, operation) != null)
    davDeviceCalendarMemberIdentity(binding.source.collectionId, projection.resourceId)
    // Rejects the write if any entity key of the projection is already mapped to a different
    // resource.
    if (binding.mappings.any { mapping ->
            mapping.resourceId != projection.resourceId &&
                projection.events.any { it.entityKey == mapping.entityKey }
        }
    ) throw DavDeviceCalendarProjectionUnsupported("resource_identity")
    // Both versions must yield a non-null etag identity and the two identities must be equal.
    val remote = calendarMailEtagIdentity(projection.remoteVersion)
    require(remote != null && remote == calendarMailEtagIdentity(operation.expectedRemoteVersion))
    require(projection.schemaVersion in 1..2 && projection.events.isNotEmpty())
    projection.original.validate()
    require(projection.original.interpretationTimeZone.isNotBlank())
    // Exactly one event has no originalStart (the master), and entity keys are unique.
    require(projection.events.count { it.originalStart == null } == 1 &&
        projection.events.map { it.entityKey }.toSet().size == projection.events.size)
    // All events, master and exceptions, share one UID.
    require(projection.events.map { it.originalComponent.uid }.toSet().size == 1)
}

/**
 * The key is the prefix plus a digest of the resource id's UTF-8 bytes, so equal ids give equal
 * keys.
 */
fun davCalendarResourceKey(resourceId: String): String =
    "dav-resource:${calendarOriginalDigest(resourceId.encodeToByteArray())}"

/**
 * The sync id depends on binding, resource and entity key together, so moving an entity to another
 * resource changes its sync id.
 */
fun davCalendarSyncId(bindingId: String, resourceId: String, entityKey: String): String =
    "morga-dav:" +
        calendarOriginalDigest(CollectionFields.encode(bindingId, resourceId, entityKey)
            .encodeToByteArray())

/**
 * Uses the inventory's child tables to compute the same revision that mappings store as
 * providerVersion.
 */
fun davCalendarEventRevision(inventory: DavDeviceCalendarInventory, event: DavDeviceCalendarRow): String =
    davCalendarNativeEventRevision(
        event,
        inventory.attendees,
        inventory.reminders,
        inventory.extendedProperties,
    )

/**
 * Digest over the event row plus three groups in fixed order (attendees, reminders, properties).
 * Each group keeps only rows whose event_id equals the event id as text, sorted by row id; e.g.
 * event 42 takes rows with event_id "42".
 */
fun davCalendarNativeEventRevision(
    event: DavDeviceCalendarRow,
    attendees: List<DavDeviceCalendarRow>,
    reminders: List<DavDeviceCalendarRow>,
    properties: List<DavDeviceCalendarRow>,
): String = calendarOriginalDigest(CollectionFields.encode(
    event.encode(),
    *listOf(attendees, reminders, properties).map { rows ->
        CollectionFields.encode(*rows.filter { it["event_id"] == event.id.toString() }
            .sortedBy { it.id }.map { it.encode() }.toTypedArray())
    }.toTypedArray(),
).encodeToByteArray())

/**
 * Returns a batch for one PULL_UPSERT. It first checks identity, dispatchability and the inventory
 * revision, then picks a specialised path or builds the full change list.
 */
fun prepareDavDeviceCalendarBatch(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    before: DavDeviceCalendarInventory,
): DavDeviceCalendarBatch {
    validateDavCalendarWriteIdentity(binding, operation, projection)
    // Dispatchability is checked as if the operation were already PREPARED.
    require(operation.copy(state = DavDeviceOperationState.PREPARED)
        .canDispatch(binding))
    // The inventory must be the exact provider revision the operation expects and must belong to
    // this binding.
    require(operation.expectedProviderVersion == before.revision &&
        before.bindingId == binding.id)
    val targetProvider = binding.provider
    // The target calendar row must be the bound calendar and must carry the binding id in
    // cal_sync1.
    require(targetProvider != null && before.calendar.id == targetProvider.calendarId &&
        before.calendar["cal_sync1"] == binding.id)
    // Precedence is createOperationId first, then pushOperationId, then trackingOnly; only when
    // none is set does the full write below run.
    if (DavDeviceCalendarWritePayload.decode(operation.payloadReference).createOperationId.isNotEmpty()) {
        return prepareDavDeviceCalendarCreateClaimBatch(binding, operation, projection, before)
    }
    if (DavDeviceCalendarWritePayload.decode(operation.payloadReference).pushOperationId.isNotEmpty()) {
        return prepareDavDeviceCalendarEchoBatch(binding, operation, projection, before)
    }
    if (DavDeviceCalendarWritePayload.decode(operation.payloadReference).trackingOnly) {
        return prepareDavDeviceCalendarTrackingBatch(binding, operation, projection, before)
    }
    val setup = validateDavCalendarCapabilities(binding, before.calendar, projection)
    // The owner address feeds native attendee values, the self-status reset and the fingerprint.
    val ownerAddress = setup.owner(binding)
    // The master event comes first so that exceptions can reference its insert.
    val ordered = projection.events.sortedBy { if (it.originalStart == null) 0 else 1 }
    require(ordered.count { it.originalStart == null } == 1 &&
        ordered.map { it.entityKey }.toSet().size == ordered.size)
    require(ordered.map { it.originalComponent.uid }.toSet().size == 1)
    val resourceKey = davCalendarResourceKey(projection.resourceId)
    val restore = DavDeviceCalendarWritePayload
        .decode(operation.payloadReference)
        .pendingRestore
    // A pending restore takes its rows from the restore helper; otherwise the rows are those
    // tagged with this binding id and resource key.
    val existing = if (restore != null) {
        davCalendarImportRestoreRows(binding, operation, projection, before)
    } else before.events.filter {
        it["sync_data1"] == binding.id && it["sync_data2"] == resourceKey
    }
    val mappings = binding.mappings.filter { it.resourceId == projection.resourceId }
    if (restore != null) {
        // In restore mode the calendar encoding and a kept frame per existing row must equal what
        // the restore recorded.
        require(before.calendar.encode() == restore.calendarSignature &&
            existing.associate { row ->
                row.id.toString() to encodeDavCalendarKeptFrame(davCalendarKeptFrame(before, row))
            } == restore.before)
    } else {
        // Outside restore mode, every existing row must have a mapping and every mapping must have
        // a row.
        require(existing.map { it.id.toString() }.toSet() == mappings.map { it.providerId }.toSet()) {
            "Vorhandene Kalenderzeilen sind nicht vollst\u00e4ndig best\u00e4tigt zugeordnet."
        }
        existing.forEach { row ->
            val mapping = mappings.single { it.providerId == row.id.toString() }
            // A row that is dirty, deleted or whose revision differs from the mapped
            // providerVersion means the user changed it locally, so the write stops.
            require(row["dirty"] == "0" && row["deleted"] == "0" &&
                mapping.providerVersion == davCalendarEventRevision(before, row)) {
                "Die lokale Kalenderfassung wurde seit der letzten Best\u00e4tigung ge\u00e4ndert."
            }
            require(row["_sync_id"] == davCalendarSyncId(binding.id, projection.resourceId, mapping.entityKey))
        }
    }
    val syncIds = ordered.associate { it.entityKey to davCalendarSyncId(
        binding.id,
        projection.resourceId,
        it.entityKey,
    ) }
    // No row outside the existing set may already carry one of the sync ids this write will use.
    require(before.events.none { it["_sync_id"] in syncIds.values && it !in existing })
    // Counts existing rows that match either the tag pair or one of the new sync ids, which is the
    // set the first assertion of the batch selects.
    val identified = existing.count {
        (it["sync_data1"] == binding.id && it["sync_data2"] == resourceKey) ||
            it["_sync_id"] in syncIds.values
    }
    val changes = buildList {
        addAll(davCalendarBatchAssertions(
            binding, projection.resourceId, before, existing, syncIds, identified,
        ))
        if (restore != null) {
            // Collects ids of master rows kept by ancestor restores (frames without original_id)
            // and adds the original_id of each existing row. It then asserts that these rows are
            // present and have no unexpected children.
            val chain = davCalendarImportRestoreAncestors(binding, operation)
            val historical = chain.flatMap { ancestor ->
                DavDeviceCalendarWritePayload.decode(ancestor.payloadReference)
                    .pendingRestore
                    ?.before
                    .orEmpty()
                    .values
            }.map(::decodeDavCalendarKeptFrame)
                .filter { it.values["original_id"].isNullOrEmpty() }
                .map { requireNotNull(it.values["_id"]) }
            val ids = existing.mapNotNull { it["original_id"] }.toSet() + historical
            val rows = before.events.filter { it.id.toString() in ids }
            addAll(davCalendarNativeRowPresenceAssertions(before.calendar.id, ids, rows))
            addAll(davCalendarParentClosureAssertions(before, ids))
        }
        // For a reconnect import, a native row with the same UID outside the existing set aborts
        // the write, and the count of unsynced rows with that UID is asserted.
        if (DavDeviceCalendarWritePayload.decode(operation.payloadReference).reviewParentId.isNotEmpty()) {
            val uid = ordered.first().originalComponent.uid
            val ids = existing.map { it.id.toString() }.toSet()
            if (davCalendarNativeUidConflict(before, uid, ids)) {
                throw DavDeviceCalendarProjectionUnsupported("resource_identity")
            }
            add(DavCalendarChange(
                table = DavCalendarTable.EVENTS,
                kind = DavCalendarChangeKind.ASSERT,
                selection = "calendar_id=? AND lastSynced=0 AND uid2445=?",
                arguments = listOf(before.calendar.id.toString(), uid),
                expectedCount = existing.count { it["uid2445"] == uid },
            ))
        }
        // Deletes existing rows whose sync id the projection no longer uses. Exceptions sort first
        // (key 0) and masters last, so children go before their parent.
        existing.filterNot { it["_sync_id"] in syncIds.values }
            .sortedBy { if (it["original_id"] == null) 1 else 0 }
            .forEach { add(DavCalendarChange(
                table = DavCalendarTable.EVENTS,
                kind = DavCalendarChangeKind.DELETE,
                selection = "_id=? AND calendar_id=?",
                arguments = listOf(it.id.toString(), before.calendar.id.toString()),
                expectedCount = 1,
            )) }
        // Maps each entity key to the list index of its event change, for back references.
        val operationByKey = mutableMapOf<String, Int>()
        // Because the master sorts first, its entry in operationByKey exists before any exception
        // needs it.
        val masterKey = ordered.single { it.originalStart == null }.entityKey
        val eventFields = setOf(
            "uid2445",
            "title",
            "description",
            "eventLocation",
            "dtstart",
            "dtend",
            "duration",
            "allDay",
            "eventTimezone",
            "eventEndTimezone",
            "rrule",
            "rdate",
            "exdate",
            "exrule",
            "organizer",
            "eventStatus",
            "availability",
            "accessLevel",
            "selfAttendeeStatus",
            "isOrganizer",
            "hasAlarm",
            "hasAttendeeData",
            "originalInstanceTime",
            "originalAllDay",
        )
        ordered.forEach { event ->
            require(event.values.keys.all { it in eventFields })
            val current = existing.singleOrNull { it["_sync_id"] == syncIds.getValue(event.entityKey) }
            val values = davCalendarWriteValues(
                binding,
                operation,
                projection,
                event,
                ownerAddress,
            ).toMutableMap()
            val refs = mutableMapOf<String, Int>()
            // These two keys are set after davCalendarWriteValues so that the link to the master
            // is decided here.
            values["original_sync_id"] =
                if (event.originalStart != null) syncIds.getValue(masterKey) else null
            values["original_id"] = null
            if (event.originalStart != null) {
                // An exception points at its stored master row or, if that is new, at the master's insert.
                existing.singleOrNull { it["_sync_id"] == syncIds.getValue(masterKey) }
                    ?.let { values["original_id"] = it.id.toString() }
                    ?: refs.put("original_id", operationByKey.getValue(masterKey))
            }
            // An update first resets the owner's attendee status and deletes the old attendees and
            // reminders, which the children appended below then replace; extended properties are
            // left alone.
            current?.let { row ->
                appendDavCalendarOwnStatusReset(
                    changes = this@buildList,
                    before = before,
                    eventId = row.id.toString(),
                    owner = ownerAddress,
                )
                listOf(
                    DavCalendarTable.ATTENDEES,
                    DavCalendarTable.REMINDERS,
                ).forEach { table ->
                    add(DavCalendarChange(
                        table = table,
                        kind = DavCalendarChangeKind.DELETE,
                        selection = "event_id=?",
                        arguments = listOf(row.id.toString()),
                    ))
                }
            }
            // size is the index the next add will occupy, which is the event change itself.
            operationByKey[event.entityKey] = size
            add(if (current == null) DavCalendarChange(
                table = DavCalendarTable.EVENTS,
                kind = DavCalendarChangeKind.INSERT,
                values = values,
                backReferences = refs,
            ) else DavCalendarChange(
                table = DavCalendarTable.EVENTS,
                kind = DavCalendarChangeKind.UPDATE,
                selection = "_id=? AND calendar_id=?",
                arguments = listOf(current.id.toString(), before.calendar.id.toString()),
                values = values,
                backReferences = refs,
                expectedCount = 1,
            ))
            appendDavCalendarProjectedChildren(
                changes = this@buildList,
                eventOperation = operationByKey.getValue(event.entityKey),
                eventId = current?.id?.toString(),
                attendees = davCalendarNativeAttendees(event, ownerAddress),
                reminders = event.reminders,
            )
        }
    }
    // Runs over the whole list, assertions included, before the batch is returned.
    checkDavCalendarBatchSize(changes)
    return DavDeviceCalendarBatch(binding, operation, projection, before, changes, syncIds)
}

/**
 * Each entry becomes the triple key, marker, value with keys sorted. Marker "0" means null with an
 * empty value and "1" means present; {"b": null, "a": "x"} encodes a, 1, x, b, 0, "".
 */
fun encodeDavCalendarValues(values: Map<String, String?>): String =
    CollectionFields.encode(*values.entries.sortedBy { it.key }.flatMap {
        listOf(it.key, if (it.value == null) "0" else "1", it.value.orEmpty())
    }.toTypedArray())

/**
 * Reverses encodeDavCalendarValues and accepts only its exact output.
 */
fun decodeDavCalendarValues(raw: String): Map<String, String?> {
    require(raw.length <= 32_000_000)
    val fields = CollectionFields.decode(raw)
    // Fields come in triples, so any remainder is malformed.
    require(fields.size % 3 == 0)
    val values = buildMap {
        (0 until fields.size step 3).forEach { index ->
            require(fields[index].isNotBlank() && !containsKey(fields[index]))
            val value = when (fields[index + 1]) {
                "0" -> {
                    // A null marker with a non-empty value is rejected, keeping null distinct from
                    // the empty string.
                    require(fields[index + 2].isEmpty())
                    null
                }
                "1" -> fields[index + 2]
                else -> throw IllegalArgumentException("device.calendar.native.value_marker")
            }
            put(fields[index], value)
        }
    }
    // Re-encoding must reproduce the input, which rejects unsorted keys and any other
    // non-canonical form.
    require(encodeDavCalendarValues(values) == raw)
    return values
}

/**
 * Rows are encoded and their strings sorted, so the result does not depend on row order.
 */
fun encodeDavCalendarChildren(rows: List<Map<String, String?>>): String =
    CollectionFields.encode(*rows.map { encodeDavCalendarValues(it) }.sorted().toTypedArray())

/**
 * Appends an attendee update that sets the owner's status to "0" on the given event, or throws if
 * the provider reports a self status with no owner attendee row to reset.
 */
fun appendDavCalendarOwnStatusReset(
    changes: MutableList<DavCalendarChange>,
    before: DavDeviceCalendarInventory,
    eventId: String,
    owner: String,
) {
    // single throws unless exactly one inventory event has this id.
    val event = before.events.single { it.id.toString() == eventId }
    val own = before.attendees.filter { it["event_id"] == eventId && it["attendeeEmail"] == owner }
    if (event["selfAttendeeStatus"] != "0" && own.isEmpty()) {
        throw DavDeviceCalendarProjectionUnsupported("provider_self_status")
    }
    if (own.isNotEmpty()) {
        // The expected count equals the number of owner rows seen, so a concurrent change to them
        // fails the update.
        changes += DavCalendarChange(
            table = DavCalendarTable.ATTENDEES,
            kind = DavCalendarChangeKind.UPDATE,
            selection = "event_id=? AND attendeeEmail=?",
            arguments = listOf(eventId, owner),
            values = mapOf("attendeeStatus" to "0"),
            expectedCount = own.size,
        )
    }
}

/**
 * Uses the operation id as the sync_data3 marker.
 */
fun davCalendarWriteValues(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    event: DavDeviceProjectedCalendarEvent,
    owner: String = "",
): Map<String, String?> = davCalendarWriteValues(
    binding = binding,
    marker = operation.id,
    projection = projection,
    event = event,
    owner = owner,
)

/**
 * Returns the native event columns without provider-derived fields, plus bookkeeping columns.
 * These tie the row to the binding, the resource, the entity, the writing marker and a fingerprint
 * of the whole resource.
 */
fun davCalendarWriteValues(
    binding: DavDeviceBinding,
    marker: String,
    projection: DavDeviceCalendarProjection,
    event: DavDeviceProjectedCalendarEvent,
    owner: String = "",
): Map<String, String?> {
    // Digest over the whole projected resource, stored with every written row.
    val fingerprint = calendarOriginalDigest(CollectionFields.encode(
        projection.original.encode(),
        projection.remoteVersion,
        owner,
        *projection.events.sortedBy { it.entityKey }.flatMap { item ->
            listOf(
                item.entityKey,
                encodeDavCalendarValues(item.values),
                encodeDavCalendarChildren(item.attendees),
                encodeDavCalendarChildren(item.reminders),
            )
        }.toTypedArray(),
    ).encodeToByteArray())
    // The master is needed for the original_sync_id of exceptions.
    val master = projection.events.single { it.originalStart == null }
    // The bookkeeping map is added on the right, so its keys override any equal keys from the
    // native values.
    return (davCalendarNativeValues(event, owner).filterKeys {
        it !in davCalendarProviderDerivedEventFields
    }) + mapOf(
        "calendar_id" to checkNotNull(binding.provider?.calendarId).toString(),
        "_sync_id" to davCalendarSyncId(binding.id, projection.resourceId, event.entityKey),
        "dirty" to "0",
        "deleted" to "0",
        "sync_data1" to binding.id,
        "sync_data2" to davCalendarResourceKey(projection.resourceId),
        "sync_data3" to marker,
        "sync_data4" to event.entityKey,
        "sync_data5" to fingerprint,
        "original_sync_id" to if (event.originalStart != null) davCalendarSyncId(
            binding.id,
            projection.resourceId,
            master.entityKey,
        ) else null,
    )
}

/**
 * Appends one insert per attendee and reminder. A known event id is written directly; for a new
 * event, event_id becomes a back reference to the event's insert at eventOperation.
 */
fun appendDavCalendarProjectedChildren(
    changes: MutableList<DavCalendarChange>,
    eventOperation: Int,
    eventId: String?,
    attendees: List<Map<String, String?>>,
    reminders: List<Map<String, String?>>,
) {
    // Each table allows only its listed columns; other keys abort via require.
    mapOf(
        DavCalendarTable.ATTENDEES to (attendees to setOf(
            "attendeeName",
            "attendeeEmail",
            "attendeeRelationship",
            "attendeeType",
            "attendeeStatus",
        )),
        DavCalendarTable.REMINDERS to (reminders to setOf("minutes", "method")),
    ).forEach { (table, childrenAndFields) ->
        val (children, fields) = childrenAndFields
        children.forEach { child ->
            require(child.keys.all { it in fields })
            // Without a stored event id the child refers to the index of the event's insert.
            changes += DavCalendarChange(
                table = table,
                kind = DavCalendarChangeKind.INSERT,
                values = child + if (eventId == null) emptyMap() else mapOf("event_id" to eventId),
                backReferences = if (eventId == null) mapOf("event_id" to eventOperation) else emptyMap(),
            )
        }
    }
}

/**
 * Asserts that the given ids exist in the calendar, 400 per chunk. For example, 900 ids give
 * chunks of 400, 400 and 100, and each chunk expects as many matches as supplied rows fall in it.
 */
fun davCalendarNativeRowPresenceAssertions(
    calendarId: Long,
    ids: Set<String>,
    rows: List<DavDeviceCalendarRow>,
): List<DavCalendarChange> = ids.sorted().chunked(400).map { chunk ->
    DavCalendarChange(
        table = DavCalendarTable.EVENTS,
        kind = DavCalendarChangeKind.ASSERT,
        selection = "calendar_id=? AND _id IN (${chunk.joinToString(",") { "?" }})",
        arguments = listOf(calendarId.toString()) + chunk,
        expectedCount = rows.count { it.id.toString() in chunk },
    )
}

/**
 * Builds the assertions that pin the provider state the write depends on: the identified event
 * rows, the calendar row, each existing event row, children of those rows, and exceptions pointing
 * at them.
 */
fun davCalendarBatchAssertions(
    binding: DavDeviceBinding,
    resourceId: String,
    before: DavDeviceCalendarInventory,
    existing: List<DavDeviceCalendarRow>,
    syncIds: Map<String, String>,
    identifiedRowCount: Int = existing.size,
): List<DavCalendarChange> {
    fun assertRows(
        changes: MutableList<DavCalendarChange>,
        table: DavCalendarTable,
        rows: List<DavDeviceCalendarRow>,
    ) {
        changes.addAll(davCalendarRowAssertions(table, rows))
    }
    val resourceKey = davCalendarResourceKey(resourceId)
    val changes = buildList {
        // Sync ids become placeholders in one selection, so more than 800 aborts the batch.
        if (syncIds.size > 800) throw DavDeviceCalendarProjectionUnsupported("batch_limit")
        // Matches tagged rows or rows carrying a new sync id; the count must equal
        // identifiedRowCount.
        add(DavCalendarChange(
            table = DavCalendarTable.EVENTS,
            kind = DavCalendarChangeKind.ASSERT,
            selection = "calendar_id=? AND lastSynced=0 AND ((sync_data1=? AND sync_data2=?) OR _sync_id IN (${
                syncIds.values.joinToString(",") { "?" }
            }))",
            arguments = listOf(before.calendar.id.toString(), binding.id, resourceKey) + syncIds.values,
            expectedCount = identifiedRowCount,
        ))
        assertRows(this, DavCalendarTable.CALENDARS, listOf(before.calendar))
        assertRows(this, DavCalendarTable.EVENTS, existing)
        addAll(davCalendarParentClosureAssertions(
            before, existing.map { it.id.toString() },
        ))
        mapOf(
            DavCalendarTable.ATTENDEES to before.attendees,
            DavCalendarTable.REMINDERS to before.reminders,
            DavCalendarTable.PROPERTIES to before.extendedProperties,
        ).forEach { (table, children) ->
            val ids = existing.map { it.id }.toHashSet()
            // Child rows whose event_id parses to one of the existing row ids; these are asserted
            // column by column below.
            val rows = children.filter { row -> ids.contains(row["event_id"]?.toLongOrNull()) }
            // Per chunk of 400 event ids, the total number of children must match, so added
            // children also fail the batch. With no existing rows no chunk is produced.
            existing.map { it.id }.chunked(400).forEach { batch ->
                add(DavCalendarChange(
                    table = table,
                    kind = DavCalendarChangeKind.ASSERT,
                    selection = "event_id IN (${batch.joinToString(",") { "?" }})",
                    arguments = batch.map(Long::toString),
                    expectedCount = children.count { it["event_id"]?.toLongOrNull() in batch },
                ))
            }
            assertRows(this, table, rows)
        }
    }
    return changes
}

/**
 * For each chunk of distinct parent ids, asserts how many events name one of them as original_id,
 * so exceptions appearing under those parents fail the batch.
 */
fun davCalendarParentClosureAssertions(
    before: DavDeviceCalendarInventory,
    ids: Collection<String>,
): List<DavCalendarChange> = ids.distinct()
    .sorted()
    .chunked(400)
    .map { batch ->
        DavCalendarChange(
            table = DavCalendarTable.EVENTS,
            kind = DavCalendarChangeKind.ASSERT,
            selection = "calendar_id=? AND lastSynced=0 AND original_id IN (${
                batch.joinToString(",") { "?" }
            })",
            arguments = listOf(before.calendar.id.toString()) + batch,
            expectedCount = before.events.count { it["original_id"] in batch },
        )
    }

/**
 * Estimates size as the UTF-8 bytes of the selection, arguments, value keys and values, plus 256
 * per change. A change with a 20-byte selection and two 3-byte arguments counts 282.
 */
fun checkDavCalendarBatchSize(changes: List<DavCalendarChange>) {
    val bytes = changes.fold(0L) { total, change ->
        total + change.selection.encodeToByteArray().size +
            change.arguments.fold(0L) { size, value -> size + value.encodeToByteArray().size } +
            change.values.entries.fold(0L) { size, (key, nullableValue) ->
                size + key.encodeToByteArray().size + (nullableValue?.encodeToByteArray()?.size ?: 0)
            } + 256
    }
    // More than 1,500 changes or more than 450,000 estimated bytes aborts the batch.
    if (changes.size > 1_500 || bytes > 450_000) {
        throw DavDeviceCalendarProjectionUnsupported("batch_limit")
    }
}

/**
 * Turns each row into one assertion that matches every column of that row and expects exactly one
 * match.
 */
fun davCalendarRowAssertions(
    table: DavCalendarTable,
    rows: List<DavDeviceCalendarRow>,
): List<DavCalendarChange> = rows.map { row ->
    val args = mutableListOf<String>()
    // Columns are sorted, so {title: "A", rrule: null} gives "rrule IS NULL AND CAST(title AS
    // TEXT)=?" with the argument "A".
    val selection = row.values.entries.sortedBy { it.key }.joinToString(" AND ") { (key, value) ->
        require(Regex("[A-Za-z_][A-Za-z_0-9]*").matches(key))
        // Child table columns are qualified with the table name, while events and calendars use
        // bare names.
        val expression = when (table) {
            DavCalendarTable.ATTENDEES -> "Attendees.$key"
            DavCalendarTable.REMINDERS -> "Reminders.$key"
            DavCalendarTable.PROPERTIES -> "ExtendedProperties.$key"
            else -> key
        }
        // Nulls need IS NULL, and other values are compared as text so that numeric columns match
        // their string form.
        if (value == null) "$expression IS NULL" else {
            args += value
            "CAST($expression AS TEXT)=?"
        }
    }
    DavCalendarChange(
        table = table,
        kind = DavCalendarChangeKind.ASSERT,
        selection = selection,
        arguments = args,
        expectedCount = 1,
    )
}
