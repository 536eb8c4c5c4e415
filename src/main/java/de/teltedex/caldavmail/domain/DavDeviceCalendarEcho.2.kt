/*
 * Handles echo operations: a pulled user-change upsert that points back, by push operation id, to
 * a confirmed user push on the same entity. davCalendarEchoParent is the gate the other functions
 * share. It decodes the echo and its parent push from binding.operations and returns the parent
 * payload only when they agree. The classifiers (settled, known nonexecution, retained, retention
 * candidates) and davCalendarPushNeedsEcho read binding.operations and binding.mappings.
 * echoBaselines derives the mappings expected after the echo. prepareDavDeviceCalendarEchoBatch
 * turns them into guarded provider changes, and observeDavDeviceCalendarEcho checks a later
 * inventory against the same baselines.
 */
package de.teltedex.caldavmail.domain

/**
 * Columns that must equal the previous baseline before a batch is planned and the confirmed
 * baseline when observing. Recomposition always overwrites these columns with the confirmed value.
 * The range adds sync_data1 through sync_data10, so the set holds 18 names.
 */
private val echoIdentityFields = setOf(
    "_id",
    "calendar_id",
    "_sync_id",
    "uid2445",
    "original_id",
    "original_sync_id",
    "originalInstanceTime",
    "originalAllDay",
) + (1..10).map { "sync_data$it" }

/**
 * runCatching turns any failed require, a decode failure, or a missing or duplicated push id in
 * single into null. Callers therefore read null as "not a valid echo of a confirmed push" and
 * never see the exception.
 */
fun davCalendarEchoParent(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): DavDeviceCalendarPushPayload? = runCatching {
    require(
        binding.source.kind == DavDeviceKind.CALENDAR &&
            op.kind == DavDeviceOperationKind.PULL_UPSERT &&
            op.origin == DavDeviceOperationOrigin.USER_CHANGE,
    )
    val echo = DavDeviceCalendarWritePayload.decode(op.payloadReference)
    // The echo must name a push and belong to the binding's source.
    require(echo.pushOperationId.isNotEmpty() && echo.source == binding.source)
    // The parent is the exact push operation referenced by the echo.
    val push = binding.operations.single { it.id == echo.pushOperationId }
    // The parent must be a confirmed user push for the same entity key as the echo.
    require(
        push.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            push.origin == DavDeviceOperationOrigin.USER_CHANGE &&
            push.state == DavDeviceOperationState.CONFIRMED &&
            push.entityKey == op.entityKey,
    )
    val parent = DavDeviceCalendarPushPayload.decode(push.payloadReference)
    // The parent must have no pending reply handoff and no keep request, and its result, resource
    // and participants must match what the echo carries. Versions are compared only through
    // calendarMailEtagIdentity, and a parent without a result or native fields is rejected.
    require(
        parent.reply?.handoffPending != true &&
            parent.keepRequestId.isEmpty() &&
            parent.source == binding.source &&
            parent.result == echo.original &&
            parent.resourceId == echo.resourceId &&
            parent.participantAddresses == echo.participantAddresses &&
            parent.result != null && parent.nativeFields != null &&
            calendarMailEtagIdentity(parent.resultVersion) ==
                calendarMailEtagIdentity(op.expectedRemoteVersion),
    )
    parent
}.getOrNull()

fun davCalendarEchoSettled(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean {
    // Only NOT_APPLIED or SUSPENDED echoes can be settled; a confirmed echo returns false here.
    if (op.state !in setOf(DavDeviceOperationState.NOT_APPLIED, DavDeviceOperationState.SUSPENDED)) return false
    if (davCalendarEchoParent(binding, op) == null) return false
    // Decoding is known to succeed here, because the parent check above already decoded this
    // payload.
    val parentId = DavDeviceCalendarWritePayload.decode(op.payloadReference).pushOperationId
    // Settled once retained by a keep request, or once another echo of the
    // same push has been confirmed.
    return davCalendarEchoRetained(binding, op) || binding.operations.any { other ->
        other.id != op.id && other.state == DavDeviceOperationState.CONFIRMED &&
            davCalendarEchoParent(binding, other) != null &&
            DavDeviceCalendarWritePayload.decode(other.payloadReference).pushOperationId == parentId
    }
}

/**
 * A SUSPENDED echo is not a known nonexecution, even when its parent is valid.
 */
fun davCalendarEchoKnownNonexecution(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean = op.state == DavDeviceOperationState.NOT_APPLIED && davCalendarEchoParent(binding, op) != null

/**
 * retainedByRequestId is set only by davCalendarKeepRetainedOperations, so retention implies a
 * NOT_APPLIED echo that a keep request has claimed.
 */
fun davCalendarEchoRetained(binding: DavDeviceBinding, op: DavDeviceOperation): Boolean =
    davCalendarEchoKnownNonexecution(binding, op) &&
        DavDeviceCalendarWritePayload.decode(op.payloadReference).retainedByRequestId.isNotEmpty()

/**
 * Returns ids in binding.operations order. Retained echoes count as settled and so never appear.
 */
fun davCalendarEchoRetentionCandidates(binding: DavDeviceBinding, resourceId: String): List<String> =
    binding.operations.filter { op ->
        op.entityKey == davCalendarResourceKey(resourceId) && davCalendarEchoKnownNonexecution(binding, op) &&
            !davCalendarEchoSettled(binding, op)
    }.map { it.id }

/**
 * Returns a full replacement operations list; binding itself is not changed.
 */
fun davCalendarKeepRetainedOperations(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
): List<DavDeviceOperation> {
    // Every requested echo must qualify before any payload is rewritten.
    val ids = request.retainedEchoIds.toSet()
    // Duplicate ids are rejected: [a, a] gives a set of size 1 against a list of size 2, so
    // require throws.
    require(ids.size == request.retainedEchoIds.size)
    for (id in ids) {
        // single throws for an unknown id, so one bad id aborts the whole request.
        val op = binding.operations.single { it.id == id }
        require(
            op.entityKey == davCalendarResourceKey(request.snapshot.resourceId) &&
                davCalendarEchoKnownNonexecution(binding, op) && !davCalendarEchoSettled(binding, op),
        )
    }
    // Unlisted operations pass through unchanged and in the same order; listed ones get only
    // retainedByRequestId replaced.
    return binding.operations.map { op ->
        if (op.id !in ids) op else op.copy(
            payloadReference = DavDeviceCalendarWritePayload.decode(op.payloadReference)
                .copy(retainedByRequestId = request.id).encode(),
        )
    }
}

fun davCalendarPushNeedsEcho(binding: DavDeviceBinding, push: DavDeviceOperation): Boolean {
    // A push that is not a confirmed upsert throws instead of returning false.
    require(push.kind == DavDeviceOperationKind.PUSH_UPSERT && push.state == DavDeviceOperationState.CONFIRMED)
    val parent = DavDeviceCalendarPushPayload.decode(push.payloadReference)
    require(parent.source == binding.source)
    // A pending reply handoff needs an echo regardless of any state checked below.
    if (parent.reply?.handoffPending == true) return true
    // A completed kept push is done even when its mappings still differ.
    if (davCalendarKeptPushCompleted(binding, push)) return false
    // Without a result the push cannot be confirmed as echoed.
    if (parent.result == null) return true
    // An echo retained by a keep request already accounts for this push.
    if (binding.operations.any {
            davCalendarEchoRetained(binding, it) &&
                DavDeviceCalendarWritePayload.decode(it.payloadReference).pushOperationId == push.id
        }
    ) return false
    // A confirmed echo of this push also ends the need.
    if (binding.operations.any { other ->
            other.state == DavDeviceOperationState.CONFIRMED && davCalendarEchoParent(binding, other) != null &&
                DavDeviceCalendarWritePayload.decode(other.payloadReference).pushOperationId == push.id
        }
    ) return false
    val mappings = binding.mappings.filter { it.resourceId == parent.resourceId }
    // With no local mapping for the resource there is nothing that could show the result, so an
    // echo is needed.
    if (mappings.isEmpty()) return true
    // An echo is still needed while any mapping differs from the push result.
    return mappings.any { mapping ->
        mapping.original != parent.result || calendarMailEtagIdentity(mapping.remoteVersion) !=
            calendarMailEtagIdentity(parent.resultVersion)
    }
}

/**
 * Builds one expected mapping per projected event, in projection order. It accepts local mappings
 * in either of two states and throws on anything else. Before the claim, mappings still hold the
 * previous original and the pre-push key set. After the claim, they already hold the result and
 * the projected keys.
 */
private fun echoBaselines(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    calendar: DavDeviceCalendarRow,
): List<DavDeviceMapping> {
    val parent = requireNotNull(davCalendarEchoParent(binding, op))
    val old = binding.mappings.filter { it.resourceId == projection.resourceId }
    val keys = projection.events.map(DavDeviceProjectedCalendarEvent::entityKey).toSet()
    val oldKeys = old.map(DavDeviceMapping::entityKey).toSet()
    // Example: projected keys {M, X}, additions {X}, removals {R}. Then the old keys must be {M,
    // R}, every old original must equal previous, and R's mapping must equal the removal's stored
    // mapping.
    val beforeClaim = oldKeys == (keys - parent.nativeAdditions + parent.nativeRemovals.keys) &&
        old.all { it.original == parent.previous } &&
        parent.nativeRemovals.all { (key, expected) ->
            old.singleOrNull { it.entityKey == key } == expected.mapping
        }
    // After the claim, each added key's mapping must already point at the provider id recorded in
    // that key's sent native frame.
    val afterClaim = oldKeys == keys && old.all { it.original == parent.result } &&
        parent.nativeAdditions.all { key ->
            old.single { it.entityKey == key }.providerId ==
                DavDeviceCalendarNativeBaseline.decode(parent.nativeFrames.getValue(key)).event.id.toString()
        }
    require(old.isNotEmpty() && (beforeClaim || afterClaim))
    // Validate each lifecycle edge independently.
    require(parent.nativeAdditions.all { it in keys })
    // A removed key may still be projected only if it is also listed as an addition.
    require(parent.nativeRemovals.keys.all { it !in keys || it in parent.nativeAdditions })
    require(old.all { it.original == parent.previous || it.original == parent.result })
    // nativeFields must name exactly the projected keys; a null map fails this check.
    require(parent.nativeFields?.keys == keys)
    val owner = validateDavCalendarCapabilities(binding, calendar, projection).owner(binding)
    // Exactly one event may lack originalStart; that event is treated as the master.
    val master = projection.events.single { it.originalStart == null }
    // The master's provider id becomes original_id on every exception row below.
    val masterId = old.single { it.entityKey == master.entityKey }.providerId
    return projection.events.map { event ->
        val mapping = old.singleOrNull { candidate ->
            candidate.entityKey == event.entityKey &&
                (afterClaim || event.entityKey !in parent.nativeRemovals)
        }
        val baseline = mapping?.let {
            // The stored baseline must describe the same provider version and row id as its
            // mapping.
            DavDeviceCalendarNativeBaseline.decode(it.baselineProjection).also { frame ->
                require(frame.providerVersion == it.providerVersion && frame.event.id.toString() == it.providerId)
            }
        }
        val created = event.entityKey in parent.nativeAdditions
        // Every event is either newly added or already mapped.
        require(created || mapping != null)
        // The frame sent with the push takes precedence over the stored baseline.
        val saved = parent.nativeFrames[event.entityKey]?.let { DavDeviceCalendarNativeBaseline.decode(it) }
            ?: requireNotNull(baseline)
        val write = davCalendarWriteValues(binding, op, projection, event, owner)
        // Created rows must carry the occurrence identity of the sent master;
        // existing rows must keep their fixed identity fields.
        if (created) {
            // getValue throws if the push sent no frame for the master.
            val parentMaster = DavDeviceCalendarNativeBaseline.decode(parent.nativeFrames.getValue(master.entityKey)).event
            require(davCalendarNativeOccurrenceKey(parentMaster, saved.event) == event.entityKey)
        } else {
            // After the claim, sync_data3 and sync_data5 are checked against the newly computed
            // write values rather than the saved frame. Every other identity field must match the
            // saved frame.
            require(
                saved.event.id == baseline!!.event.id &&
                    davCalendarNativeIdentityFields.all { field ->
                        baseline.event.get(field) == if (
                            mapping!!.original == parent.result &&
                            field in setOf("sync_data3", "sync_data5")
                        ) write[field] else saved.event.get(field)
                    },
            )
        }
        // Later maps override earlier ones: write values replace saved values, and the explicit
        // entries replace both. original_id and original_sync_id are therefore null for the
        // master, because its originalStart is null, and lastSynced is always "0".
        val synced = saved.event.values + write + mapOf(
            "original_id" to event.originalStart?.let { masterId },
            "lastSynced" to "0",
            "original_sync_id" to event.originalStart?.let {
                davCalendarSyncId(binding.id, projection.resourceId, master.entityKey)
            },
            "hasAlarm" to event.values["hasAlarm"],
            "selfAttendeeStatus" to event.values["selfAttendeeStatus"],
        )
        if (created && mapping != null) {
            // A created occurrence that already has a mapping must match its
            // fixed identity frame field for field.
            require(
                mapping.original == parent.result && saved.event.id == baseline!!.event.id &&
                    davCalendarNativeIdentityFields.all { baseline.event.get(it) == synced[it] },
            )
        }
        // When the push sent no frames, reminders come from the stored baseline. That baseline
        // exists because an event that was not created must have a mapping.
        val synced2 = if (parent.nativeFrames.isEmpty()) baseline!!.reminders
        else confirmedDavCalendarReminderRows(saved.reminders, event.reminders)
        // With a reply, the confirmed participation rows are used when available; otherwise the
        // saved attendees are kept.
        val replyCommitted = parent.reply?.let { reply ->
            confirmedDavCalendarParticipationRows(saved.attendees, event, reply.actor)
                ?: saved.attendees
        } ?: saved.attendees
        val saved2 = DavDeviceCalendarNativeBaseline.of(
            DavDeviceCalendarRow.of(synced), replyCommitted, synced2, saved.properties,
        )
        // The mapping takes the projection's remote version and original, and the provider version
        // of the rebuilt baseline.
        DavDeviceMapping(
            event.entityKey, projection.resourceId, saved.event.id.toString(), projection.remoteVersion,
            saved2.providerVersion, saved2.encode(), projection.original,
        )
    }
}

/**
 * attendees can be overridden so that a caller can compare against the attendee rows planned in a
 * batch instead of the inventory's.
 */
private fun echoDifferent(
    row: DavDeviceCalendarRow,
    baseline: DavDeviceCalendarNativeBaseline,
    inventory: DavDeviceCalendarInventory,
    attendees: List<DavDeviceCalendarRow> = inventory.attendees,
): Boolean {
    // A row that is not plainly undeleted always differs.
    if (row.get("deleted") != "0") return true
    // A key present on only one side counts as a mismatch even if davCalendarNativeValueEquivalent
    // would accept the values.
    val valueMismatch = (row.values.keys + baseline.event.values.keys).any { key ->
        // Dirty and deleted are not compared as values.
        key !in setOf("dirty", "deleted") &&
            (row.values.containsKey(key) != baseline.event.values.containsKey(key) ||
                !davCalendarNativeValueEquivalent(key, row.get(key), baseline.event.get(key)))
    }
    return valueMismatch ||
        echoDifferentChildren(row, attendees) !=
        echoDifferentChildren(row, baseline.attendees) ||
        echoDifferentChildren(row, inventory.reminders) !=
            echoDifferentChildren(row, baseline.reminders) ||
        echoDifferentChildren(row, inventory.extendedProperties) !=
            echoDifferentChildren(row, baseline.properties)
}

/**
 * Builds a fingerprint of one event's child rows with _id and event_id dropped and sorted. Two
 * reminder sets with equal values therefore compare equal despite different row ids or order.
 */
private fun echoDifferentChildren(
    row: DavDeviceCalendarRow,
    rows: List<DavDeviceCalendarRow>,
): List<String> = rows.filter { it.get("event_id") == row.id.toString() }
    .map { encodeDavCalendarValues((it.values - setOf("_id", "event_id"))) }
    .sorted()

/**
 * Planned changes are ordered as batch assertions, presence assertions, deletes of removed rows,
 * attendee status updates, then event updates.
 */
internal fun prepareDavDeviceCalendarEchoBatch(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    before: DavDeviceCalendarInventory,
): DavDeviceCalendarBatch {
    val target = echoBaselines(binding, op, projection, before.calendar)
    val payload = requireNotNull(davCalendarEchoParent(binding, op))
    val targetIds = target.map(DavDeviceMapping::providerId).toSet()
    val removedIds = payload.nativeRemovals.values.map { it.mapping.providerId }.toSet()
    // A provider row cannot be both a target and a removal.
    require(removedIds.intersect(targetIds).isEmpty())
    val allIds = targetIds + removedIds
    // Rows are the local events among the target and removed ids; missing ones are skipped further
    // down.
    val rows = before.events.filter { it.id.toString() in allIds }
    val removedRows = rows.filter { it.id.toString() in removedIds }
    // Every present removed row must already be a tombstone with the exact
    // removal frame before any delete is planned.
    for (removal in payload.nativeRemovals.values) {
        // A removed row that is already absent needs no check.
        val row = removedRows.singleOrNull { it.id.toString() == removal.mapping.providerId } ?: continue
        if (
            row.get("deleted") != "1" ||
            davCalendarOccurrenceRemovalFrame(before, row) != removal.nativeFrame
        ) throw DavDeviceCalendarWritePreconditionChanged()
    }
    // No other local row may carry this binding's tag for the resource.
    require(before.events.none {
        it.get("sync_data1") == binding.id &&
            it.get("sync_data2") == davCalendarResourceKey(projection.resourceId) &&
            it.id.toString() !in allIds
    })
    // syncIds is returned with the batch; allSyncIds also covers removed keys for the guards.
    val syncIds = projection.events.associate { it.entityKey to davCalendarSyncId(binding.id, projection.resourceId, it.entityKey) }
    val allSyncIds = syncIds +
        payload.nativeRemovals.keys.associateWith { davCalendarSyncId(binding.id, projection.resourceId, it) }
    // No row outside the known set may hold one of these sync ids.
    require(before.events.none { it.get("_sync_id") in allSyncIds.values && it !in rows })
    // Counts the known rows claimed by tag or by sync id, so that davCalendarBatchAssertions can
    // pin that count.
    val count = rows.count {
        (
            it.get("sync_data1") == binding.id &&
                it.get("sync_data2") == davCalendarResourceKey(projection.resourceId)
        ) || it.get("_sync_id") in allSyncIds.values
    }
    val changes = mutableListOf<DavCalendarChange>()
    changes.addAll(davCalendarBatchAssertions(binding, projection.resourceId, before, rows, allSyncIds, count))
    changes.addAll(davCalendarNativeRowPresenceAssertions(before.calendar.id, allIds, rows))
    changes.addAll(davCalendarDeleteRows(before, removedRows))
    // Attendee rows as they will be after this batch, used to compute dirty.
    val plannedAttendees = before.attendees.toMutableList()
    for (mapping in target) {
        // A target mapping with no local row produces no update.
        val row = rows.singleOrNull { it.id.toString() == mapping.providerId } ?: continue
        require(
            row.get("dirty") in setOf("0", "1") &&
                row.get("deleted") in setOf("0", "1") &&
                row.get("lastSynced") == "0",
        )
        // The stored mapping for the same key and provider id supplies the previous baseline;
        // otherwise the sent frame does. getValue throws if neither exists.
        val previous = binding.mappings.singleOrNull {
            it.entityKey == mapping.entityKey && it.providerId == mapping.providerId
        }?.let { DavDeviceCalendarNativeBaseline.decode(it.baselineProjection) }
            ?: DavDeviceCalendarNativeBaseline.decode(payload.nativeFrames.getValue(mapping.entityKey))
        // Identity columns must still equal the previous baseline, or the batch is refused.
        require(echoIdentityFields.all { row.get(it) == previous.event.get(it) })
        val after = DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection)
        val event = projection.events.single { it.entityKey == mapping.entityKey }
        val sent = payload.nativeFrames[mapping.entityKey]?.let {
            DavDeviceCalendarNativeBaseline.decode(it)
        }
        payload.reply?.let { reply ->
            for (attendee in after.attendees.filter { it.get("attendeeEmail").equals(reply.actor, true) }) {
                val current = before.attendees.singleOrNull {
                    it.id == attendee.id && it.get("event_id") == row.id.toString()
                } ?: continue
                // single throws when the attendee appears in neither the sent frame nor the
                // previous baseline.
                val expected = sent?.attendees?.singleOrNull { it.id == attendee.id } ?: previous.attendees.single { it.id == attendee.id }
                // Only a status still equal to the sent one is moved to the confirmed status.
                if (
                    current.get("attendeeStatus") !=
                        attendee.get("attendeeStatus") &&
                        current.get("attendeeStatus") ==
                            expected.get("attendeeStatus")
                ) {
                    val currentStatus = requireNotNull(current.get("attendeeStatus"))
                    // The where clause repeats the current status, so the update only hits a row
                    // that has not changed since it was read.
                    changes.add(
                        DavCalendarChange(
                            DavCalendarTable.ATTENDEES, DavCalendarChangeKind.UPDATE,
                            "_id=? AND event_id=? AND attendeeStatus=?",
                            listOf(current.id.toString(), row.id.toString(), currentStatus),
                            mapOf("attendeeStatus" to attendee.get("attendeeStatus")),
                            expectedCount = 1,
                        ),
                    )
                    // Records the new status so that the dirty computation below sees it.
                    plannedAttendees[plannedAttendees.indexOfFirst { it.id == current.id }] =
                        DavDeviceCalendarRow.of(
                            current.values + ("attendeeStatus" to attendee.get("attendeeStatus")),
                        )
                }
            }
        }
        // Starts from the actual local row, so a column is not touched unless it is replaced
        // below.
        val field = row.values.toMutableMap()
        // Recompose against the actual local row: identity fields and fields
        // still matching the sent or confirmed value take the confirmed value.
        val fields = davCalendarWriteValues(binding, op, projection, event).keys +
            setOf("original_id", "original_sync_id") +
            (if (sent == null) emptySet() else setOf("hasAlarm")) +
            (if (payload.reply == null) emptySet() else setOf("selfAttendeeStatus"))
        // Deleted is never written here, and dirty is set after recomposition.
        for (key in fields - setOf("dirty", "deleted")) {
            // Without sent frames, the value of a key listed in nativeFields for this entity comes
            // from the confirmed baseline; any other key comes from the previous one.
            val sentValue = if (sent != null) sent.event.get(key) else payload.nativeFields!!.getValue(mapping.entityKey).let {
                (if (key in it) after else previous).event.get(key)
            }
            // A local value equal to neither the sent nor the confirmed value is kept as a local
            // edit.
            if (
                key in echoIdentityFields ||
                davCalendarNativeValueEquivalent(key, row.get(key), sentValue) ||
                davCalendarNativeValueEquivalent(key, row.get(key), after.event.get(key))
            ) field[key] = after.event.get(key)
        }
        // Dirty is recomputed from the recomposed row.
        val recomposedRow = DavDeviceCalendarRow.of(field)
        // If every value and child row matches the confirmed baseline the result is "0"; a kept
        // local edit makes it "1".
        field["dirty"] =
            if (echoDifferent(recomposedRow, after, before, plannedAttendees)) "1" else "0"
        // Only values that change or are new are written, and provider read-only columns are
        // excluded.
        val updates = field.filterKeys { key ->
            key !in davCalendarProviderReadOnlyEventFields && (!row.values.containsKey(key) || row.get(key) != field[key])
        }
        // Guarded by row id and calendar id with expectedCount 1.
        if (updates.isNotEmpty()) changes += DavCalendarChange(
            DavCalendarTable.EVENTS, DavCalendarChangeKind.UPDATE,
            "_id=? AND calendar_id=?",
            listOf(row.id.toString(), before.calendar.id.toString()), updates,
            expectedCount = 1,
        )
    }
    checkDavCalendarBatchSize(changes)
    // The returned syncIds cover projected events only, not removed keys.
    return DavDeviceCalendarBatch(binding, op, projection, before, changes, syncIds)
}

/**
 * Returns null when the inventory does not show the echo as applied. Invalid echo state throws
 * from echoBaselines rather than returning null.
 */
fun observeDavDeviceCalendarEcho(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    inventory: DavDeviceCalendarInventory,
): DavDeviceCalendarWrittenResource? {
    if (inventory.bindingId != binding.id) return null
    // A binding without a provider calendar cannot be observed.
    val calendarId = binding.provider?.calendarId ?: return null
    if (inventory.calendar.id != calendarId) return null
    val expected = echoBaselines(binding, op, projection, inventory.calendar)
    val parent = requireNotNull(davCalendarEchoParent(binding, op))
    val removedIds = parent.nativeRemovals.values.map { it.mapping.providerId }.toSet()
    // Removed events must be gone, together with all of their child rows.
    if (inventory.events.any { it.id.toString() in removedIds }) return null
    // Child rows of removed events must be gone as well.
    if ((inventory.attendees + inventory.reminders + inventory.extendedProperties)
            .any { it.get("event_id") in removedIds }
    ) return null
    val ids = expected.map(DavDeviceMapping::providerId).toSet()
    // Sync ids for both expected and removed keys, so that a row reusing a removed key is also
    // caught.
    val syncIds = (expected.map(DavDeviceMapping::entityKey) + parent.nativeRemovals.keys).map { entity ->
        davCalendarSyncId(binding.id, projection.resourceId, entity)
    }.toSet()
    // Any row outside the expected ids that claims this resource voids the receipt.
    if (inventory.events.any {
            it.id.toString() !in ids && (
                (it.get("sync_data1") == binding.id &&
                    it.get("sync_data2") == davCalendarResourceKey(projection.resourceId)) ||
                    it.get("_sync_id") in syncIds
                )
        }
    ) return null
    // Any mismatching row invalidates the whole receipt.
    val saved = mutableListOf<DavDeviceMapping>()
    for (mapping in expected) {
        val row = inventory.events.singleOrNull { it.id.toString() == mapping.providerId }
        // An expected row that is absent keeps its computed mapping.
        if (row == null) {
            saved += mapping
            continue
        }
        val after = DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection)
        val flags = row.get("dirty") in setOf("0", "1") &&
            row.get("deleted") in setOf("0", "1") &&
            row.get("lastSynced") == "0"
        // Bad flags or a changed identity column voids the receipt.
        if (!flags || echoIdentityFields.any { row.get(it) != after.event.get(it) }) return null
        // A clean row must match the confirmed baseline exactly.
        if (row.get("dirty") == "0" && echoDifferent(row, after, inventory)) return null
        // A dirty row keeps the computed mapping without capturing the observed row.
        if (row.get("dirty") != "0") {
            saved += mapping
            continue
        }
        // A clean, matching row is captured as observed, refreshing both the provider version and
        // the baseline.
        val observed = DavDeviceCalendarNativeBaseline.capture(inventory, row)
        saved += mapping.copy(providerVersion = observed.providerVersion, baselineProjection = observed.encode())
    }
    return DavDeviceCalendarWrittenResource(projection.resourceId, saved, inventory)
}
