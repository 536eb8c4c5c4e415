/*
 * Works out which native calendar rows belong to a kept calendar resource and checks that recorded
 * keep snapshots still agree with the binding's mappings. davCalendarKeptMembers does the core
 * work: it checks a snapshot against the binding, picks the master frame, and pairs each mapped or
 * accepted frame with a provider id. davCalendarManagedNativeIds and davCalendarKeptBeforeMembers
 * build on it. The other functions check a recreated master against its keep request, re-check
 * before-state frames against the live inventory, rebuild a master's recurrence document and
 * compare frames by presence or changed fields. Failed checks throw from require, single or
 * getValue, or return false.
 */
package de.teltedex.caldavmail.domain

/**
 * Joins every mapped provider id with the member ids of each confirmed keep request. Because
 * davCalendarKeptMembers is called for each confirmed request, any stale or inconsistent confirmed
 * snapshot makes this throw rather than return a partial set.
 */
internal fun davCalendarManagedNativeIds(binding: DavDeviceBinding): Set<String> {
    return binding.mappings.mapTo(HashSet()) { it.providerId } +
        binding.calendarKeeps.filter { it.state == DavDeviceOperationState.CONFIRMED }.flatMap {
            davCalendarKeptMembers(binding, it.snapshot).values.map { member -> member.providerId }
        }
}

// Digest over the sorted encodings of all mappings that belong to one resource.
internal fun davCalendarKeptMappingSignature(
    binding: DavDeviceBinding,
    resourceId: String
): String = calendarOriginalDigest(CollectionFields.encode(*binding.mappings
    .filter { it.resourceId == resourceId }
    .map(DavDeviceMapping::encode)
    .sorted()
    .toTypedArray()).encodeToByteArray())

/**
 * The master is the one mapping of the resource whose baseline has an empty original_id. The frame
 * is the snapshot's local frame for that key if present, then a non-empty historical master, and
 * finally a frame built from the mapping's own baseline.
 */
internal fun davCalendarKeptMasterReference(
    binding: DavDeviceBinding,
    resourceId: String,
    snapshot: DavDeviceCalendarKeptSnapshot? = null
): Pair<String, DavDeviceCalendarKeptFrame> {
    // single throws when the resource has no master mapping or has more than one.
    val master = binding.mappings.single {
        it.resourceId == resourceId &&
            DavDeviceCalendarNativeBaseline.decode(it.baselineProjection).event.get("original_id").isNullOrEmpty()
    }
    val localFrame = snapshot?.localFrames?.get(master.entityKey)
        ?.let(::decodeDavCalendarKeptFrame)
    return master.entityKey to (
        localFrame ?: snapshot?.historicalMaster
            ?.takeIf { it.isNotEmpty() }
            ?.let(::decodeDavCalendarKeptFrame)
            ?: davCalendarKeptFrame(DavDeviceCalendarNativeBaseline.decode(master.baselineProjection))
    )
}

// Checks whether a master whose native row id changed was recreated by a recorded keep operation.
internal fun davCalendarKeptRecreatedMasterRecorded(
    binding: DavDeviceBinding,
    snapshot: DavDeviceCalendarKeptSnapshot,
    key: String,
    frame: DavDeviceCalendarKeptFrame
): Boolean {
    // The key must be mapped for this resource; an unmapped key is never treated as a recorded
    // recreation.
    val mapping = binding.mappings.singleOrNull {
        it.resourceId == snapshot.resourceId && it.entityKey == key
    } ?: return false
    val baseline = DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection).event
    // Both the mapped row and the new frame must be masters, and the frame's _id must differ from
    // the mapped provider id.
    if (!baseline.get("original_id").isNullOrEmpty()) return false
    if (!frame.values["original_id"].isNullOrEmpty() ||
        frame.values["_id"] == mapping.providerId
    ) return false
    // Identity fields other than the row id and the two sync columns a keep rewrites must still
    // equal the baseline, so a different event does not pass as a recreation.
    val identityChanged = (davCalendarNativeIdentityFields - setOf(
        "_id",
        "sync_data3",
        "sync_data5"
    )).any { frame.values[it] != baseline.get(it) }
    if (identityChanged) return false
    // Exactly one confirmed keep request for the resource must exist; zero or several give false.
    val request = binding.calendarKeeps.singleOrNull {
        it.snapshot.resourceId == snapshot.resourceId &&
            it.state == DavDeviceOperationState.CONFIRMED
    } ?: return false
    val marker = frame.values["sync_data3"]
    val active = request.snapshot.localFrames[key]?.let(::decodeDavCalendarKeptFrame)
        ?: request.snapshot.historicalMaster?.takeIf { it.isNotEmpty() }?.let(
            ::decodeDavCalendarKeptFrame
        )
    // First route: the frame matches the request's own recorded master frame on _id and every
    // identity field, and sync_data3 equals "keep:<request id>:<transfer>" for some completed
    // transfer. For request id r and transfer t, the marker must read "keep:r:t".
    if (active != null && active.values["_id"] == frame.values["_id"] &&
        davCalendarNativeIdentityFields.all {
            frame.values[it] == active.values[it]
        } && request.completedTransfers.any { marker == "keep:${request.id}:$it" }
    ) return true
    // Second route: an in-flight native step that is dispatching with restoreRemote, whose before
    // frames hold no master, whose inserted master key is this key, and whose marker names the
    // step id. Every identity field except _id must then equal the frame the step planned to
    // create.
    val step = request.nativeStep ?: return false
    val created = step.creates[key]?.let(::decodeDavCalendarKeptFrame) ?: return false
    return step.restoreRemote && step.state == DavDeviceOperationState.DISPATCHING &&
        step.before.values.none {
            decodeDavCalendarKeptFrame(it).values["original_id"].isNullOrEmpty()
        } &&
        davCalendarKeptInsertedMasterKey(step.creates) == key &&
        marker == "keep:${request.id}:${step.stepId}" &&
        (davCalendarNativeIdentityFields - "_id").all {
            frame.values[it] == created.values[it]
        }
}

internal fun davCalendarKeptMembers(
    binding: DavDeviceBinding,
    snapshot: DavDeviceCalendarKeptSnapshot
): Map<String, DavCalendarKeptMember> {
    // The snapshot's commonSignature must equal the current digest of this resource's mappings, so
    // any change to those mappings since the snapshot makes this throw.
    snapshot.validate()
    require(snapshot.bindingId == binding.id && snapshot.source == binding.source &&
        snapshot.commonSignature == davCalendarKeptMappingSignature(
            binding,
            snapshot.resourceId
        ))
    val commons = binding.mappings.filter { it.resourceId == snapshot.resourceId }
        .associateBy(DavDeviceMapping::entityKey)
    require(commons.isNotEmpty())
    val accepted = snapshot.localFrames.mapValues {
        decodeDavCalendarKeptFrame(it.value)
    }
    // singleOrNull also yields null when several accepted frames look like masters, which then
    // falls back to the historical master or fails the next require.
    val master = accepted.entries.singleOrNull {
        it.value.values["original_id"].isNullOrEmpty()
    }?.toPair() ?: snapshot.historicalMaster?.takeIf { it.isNotEmpty() }
        ?.let { davCalendarKeptMasterReference(binding, snapshot.resourceId, snapshot) }
    require(accepted.isEmpty() || master != null)
    // The master counts as recreated when its accepted native id differs from the mapped one.
    val recreatedMaster = master != null &&
        commons[master.first]?.providerId != master.second.values["_id"]
    if (recreatedMaster) {
        require(davCalendarKeptRecreatedMasterRecorded(binding, snapshot, master!!.first, master.second))
    }
    // Every mapped entity gets a member. A frame keeping its mapped id must match the baseline
    // identity. The exception is original_id after a master recreation: exceptions must then point
    // at the new master id, while the master keeps its baseline value.
    val result = commons.mapValues { (key, common) ->
        val frame = accepted[key]
        if (frame != null && frame.values["_id"] == common.providerId) {
            val baseline = DavDeviceCalendarNativeBaseline.decode(common.baselineProjection)
            require(davCalendarNativeIdentityFields.all {
                frame.values[it] == if (it == "original_id" && recreatedMaster) {
                    if (key == master!!.first) baseline.event.get(it) else master.second.values["_id"]
                } else baseline.event.get(it)
            })
        }
        // Provider id precedence: the accepted frame's _id, then the master's new _id for the
        // master key, then the mapped id.
        val providerId = frame?.values?.get("_id") ?: master?.takeIf { it.first == key }
            ?.second?.values?.get("_id") ?: common.providerId
        DavCalendarKeptMember(providerId, common, frame)
    }.toMutableMap()
    // Frames that are new rows or that changed id for a mapped key. Their ids must not be mapped
    // anywhere, and each except a recreated master must reproduce its own key as an occurrence of
    // the master.
    accepted.filter { (key, frame) ->
        !(commons.containsKey(key) && frame.values["_id"] == commons.getValue(key).providerId)
    }.forEach { (key, frame) ->
        val providerId = frame.values.getValue("_id")!!
        require(binding.mappings.none { it.providerId == providerId })
        val occurrence = DavDeviceCalendarRow.of(frame.values)
        val recorded = requireNotNull(master)
        val masterRow = DavDeviceCalendarRow.of(recorded.second.values)
        if (recreatedMaster && key == recorded.first) {
            result[key] = DavCalendarKeptMember(providerId, commons[key], frame)
            return@forEach
        }
        require(
            if (occurrence.get("sync_data1").isNullOrEmpty()) {
                davCalendarNativeOccurrenceKey(masterRow, DavDeviceCalendarRow.of(
                    occurrence.values + ("deleted" to "0")
                )) == key
            } else davCalendarNativeOccurrenceKey(masterRow, DavDeviceCalendarRow.of(
                occurrence.values + mapOf(
                    "dirty" to "0",
                    "deleted" to "0",
                    "_sync_id" to null
                ) + (1..10).associate { "sync_data$it" to null }
            )) == key
        )
        result[key] = DavCalendarKeptMember(providerId, commons[key], frame)
    }
    // No two members may share a provider id, for example a new row reusing an id already assigned
    // to another key.
    require(result.values.map(DavCalendarKeptMember::providerId).toSet().size == result.size)
    return result
}

internal fun davCalendarKeptMemberPresent(frame: DavDeviceCalendarKeptFrame?): Boolean =
    frame != null && frame.values["deleted"] != "1"

/**
 * A row counts as marked when sync_data3 holds the request's keep marker. For a confirmed request,
 * a dirty row also counts when all its identity fields equal the snapshot frame for the same key.
 */
internal fun davCalendarKeptNativeMarkerMatches(
    request: DavDeviceCalendarKeptRequest,
    key: String,
    row: DavDeviceCalendarRow
): Boolean = row.get("sync_data3") == davCalendarKeepMarker(request) ||
    request.state == DavDeviceOperationState.CONFIRMED &&
    row.get("dirty") == "1" &&
    request.snapshot.localFrames[key]?.let(::decodeDavCalendarKeptFrame)?.let { frame ->
        davCalendarNativeIdentityFields.all { row.get(it) == frame.values[it] }
    } == true

internal fun davCalendarKeptBeforeMembers(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    before: Map<String, String>
): Map<String, DavDeviceCalendarRow> {
    val members = davCalendarKeptMembers(binding, request.snapshot)
    val rows = before.mapValues {
        DavDeviceCalendarRow.of(decodeDavCalendarKeptFrame(it.value).values)
    }
    // The master row is found through the snapshot's single master key; getValue throws if before
    // lacks that key.
    val master = rows.getValue(request.snapshot.localFrames.entries.single {
        decodeDavCalendarKeptFrame(it.value).values["original_id"].isNullOrEmpty()
    }.key)
    require(master.get("deleted") == "0" &&
        rows.values.map(DavDeviceCalendarRow::id).toSet().size == rows.size)
    // Each row must sit in the binding's calendar, with dirty and deleted limited to 0 or 1 and
    // lastSynced at 0.
    rows.forEach { (key, row) ->
        require(
            row.get("calendar_id") == binding.provider?.calendarId.toString() &&
                row.get("dirty") in setOf("0", "1") &&
                row.get("deleted") in setOf("0", "1") &&
                row.get("lastSynced") == "0"
        )
        val member = members[key]
        when {
            // Rows are sorted three ways. A row keeping an accepted member's id must carry the
            // keep marker and match that frame, with sync_data3 excluded from the comparison. A
            // row with the mapped id must match the mapping baseline. Any other row must be
            // unmapped and be an occurrence of the master under its key.
            member?.accepted != null && row.id.toString() == member.providerId ->
                require(
                    davCalendarKeptNativeMarkerMatches(request, key, row) &&
                        (davCalendarNativeIdentityFields - "sync_data3").all {
                            row.get(it) == member.accepted.values[it]
                        }
                )
            member?.common != null && row.id.toString() == member.common.providerId -> {
                val baseline = DavDeviceCalendarNativeBaseline.decode(member.common.baselineProjection)
                require(
                    row.id.toString() == member.providerId &&
                        davCalendarNativeIdentityFields.all {
                            row.get(it) == baseline.event.get(it)
                        }
                )
            }
            else -> {
                require(
                    binding.mappings.none { it.providerId == row.id.toString() } &&
                        davCalendarNativeOccurrenceKey(master, row) == key
                )
            }
        }
    }
    return rows
}

internal fun captureDavCalendarKeptOperationFrames(
    before: Map<String, String>,
    inventory: DavDeviceCalendarInventory
): Map<String, String> = before.mapValues { (_, value) ->
    val frame = decodeDavCalendarKeptFrame(value)
    // Each stored frame must still match its live inventory row exactly, so rows that changed
    // since capture are rejected. The baseline is then captured with dirty and deleted reset to 0.
    val row = inventory.events.single { it.id.toString() == frame.values["_id"] }
    require(row.get("dirty") in setOf("0", "1") &&
        row.get("deleted") in setOf("0", "1") &&
        encodeDavCalendarKeptFrame(davCalendarKeptFrame(inventory, row)) == value)
    DavDeviceCalendarNativeBaseline.capture(
        inventory,
        DavDeviceCalendarRow.of(row.values + mapOf(
            "dirty" to "0",
            "deleted" to "0"
        ))
    ).encode()
}

internal fun davCalendarKeptNativeRecurrence(
    master: DavDeviceCalendarRow,
    reference: CalendarOriginalReference
): CalendarOriginalDocument {
    // The master alone, undeleted and with no other lists, is turned into an original document
    // keyed by its uid2445, which must be present.
    val baseline = DavDeviceCalendarNativeBaseline.of(
        DavDeviceCalendarRow.of(master.values + mapOf(
            "dirty" to "0",
            "deleted" to "0"
        )),
        emptyList(),
        emptyList(),
        emptyList()
    )
    val text = composeDavCalendarNativeOriginal(
        listOf(baseline),
        requireNotNull(master.get("uid2445")),
        reference.interpretationTimeZone
    )
    originalUtf8(text)
    return CalendarOriginalDocument(
        reference,
        text,
        inspectCalendarOriginal(text, reference.interpretationTimeZone)
    )
}

internal fun proveDavCalendarKeptNativeOccurrence(
    original: CalendarOriginalDocument,
    row: DavDeviceCalendarRow
) {
    // The original must hold exactly one component and one event. The row's originalInstanceTime
    // must be present and numeric.
    val origin = original.components.single()
    val model = readEvents(original).single()
    val locator = DavDeviceProjectedCalendarEvent(
        origin,
        row.get("originalInstanceTime")!!.toLong(),
        mapOf("originalAllDay" to row.get("originalAllDay").orEmpty()),
        emptyList(),
        emptyList()
    )
    val event = model.copy(recurrenceId = davCalendarOriginalOccurrenceId(locator))
    val text = materializeCalendarOriginalOccurrence(
        restoreCalendarOriginalOccurrence(
            original.text,
            origin,
            event,
            original.reference.interpretationTimeZone
        ),
        origin,
        event,
        original.reference.interpretationTimeZone
    )
    // The rebuilt document must project an occurrence at the row's original start that comes from
    // a component with a recurrence id; otherwise require throws.
    require(projectDavDeviceCalendarDocument(
        CalendarOriginalDocument(
            original.reference,
            text,
            inspectCalendarOriginal(text, original.reference.interpretationTimeZone)
        ),
        emptySet()
    ).any { it.originalStart == locator.originalStart && it.originalComponent.recurrenceId.isNotEmpty() })
}

internal fun davCalendarKeptMemberChanges(
    before: DavDeviceCalendarKeptFrame?,
    after: DavDeviceCalendarKeptFrame?
): Set<String> = when {
    // Presence flips report only "membership". Two absent frames report nothing. Two present
    // frames report their changed fields.
    davCalendarKeptMemberPresent(before) != davCalendarKeptMemberPresent(after) ->
        setOf("membership")
    !davCalendarKeptMemberPresent(before) -> emptySet()
    else -> davCalendarKeptChangedFields(checkNotNull(before), checkNotNull(after))
}

internal fun davCalendarKeptMembersEquivalent(
    unit: String,
    first: DavDeviceCalendarKeptFrame?,
    second: DavDeviceCalendarKeptFrame?
): Boolean = when {
    // For "membership", frames are equivalent when their presence matches and, if both are
    // present, no field differs. Any other unit needs both frames present and then compares just
    // that unit.
    unit == "membership" -> davCalendarKeptMemberPresent(first) ==
        davCalendarKeptMemberPresent(second) && (!davCalendarKeptMemberPresent(first) ||
        davCalendarKeptChangedFields(checkNotNull(first), checkNotNull(second)).isEmpty())
    first == null || second == null || !davCalendarKeptMemberPresent(first) ||
        !davCalendarKeptMemberPresent(second) -> false
    else -> davCalendarKeptUnitEquivalent(unit, first, second)
}
