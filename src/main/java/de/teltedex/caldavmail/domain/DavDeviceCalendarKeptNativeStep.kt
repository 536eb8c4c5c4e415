/*
 * Records one native calendar write step for a kept request: the provider rows before and after
 * the write, a checkpoint snapshot, and optional sets of planned inserts, confirmed inserts,
 * removals, absent rows, retired rows and reparented keys, plus review flags. encode builds a
 * layered text form in which each optional group adds an outer tagged envelope around the encoding
 * of the step without that group, and decode peels those envelopes recursively. validate checks
 * the step against a confirmed request and its binding, with one branch for review steps and
 * another for push, recreation and plain remote-only steps; both branches end in
 * validateInsertions. acceptedSnapshot derives the snapshot the request should hold once the step
 * is confirmed, and confirmed review steps must match it exactly.
 */
package de.teltedex.caldavmail.domain

import android.provider.CalendarContract

/**
 * Every map goes from an entity key to one encoded frame, written with encodeDavCalendarKeptFrames
 * and read back frame by frame with decodeDavCalendarKeptFrame.
 */
data class DavDeviceCalendarKeptNativeStep(
    val stepId: String,
    val requestVersion: String,
    val state: DavDeviceOperationState,
    val nativeVersion: String,
    val before: Map<String, String>,
    val applied: Map<String, String>,
    val checkpoint: DavDeviceCalendarKeptSnapshot,
    val remoteOnly: Boolean = false,
    val creates: Map<String, String> = emptyMap(),
    val created: Map<String, String> = emptyMap(),
    val removes: Map<String, String> = emptyMap(),
    val absent: Map<String, String> = emptyMap(),
    val retired: Map<String, String> = emptyMap(),
    val metadataAcceptance: Boolean = false,
    val restoreRemote: Boolean = false,
    val recreationOperationId: String = "",
    val reparented: Set<String> = emptySet(),
) {
    /**
     * Returns only the class name, so a printed step shows no frames, versions or identifiers.
     */
    override fun toString(): String = "DavDeviceCalendarKeptNativeStep"
    /**
     * True for a metadata acceptance or a remote restore; validate sends these through its
     * separate review branch, and encode wraps them in the v7 layer.
     */
    val reviewStep: Boolean get() = metadataAcceptance || restoreRemote
    /**
     * True only when the step writes, creates, removes and retires nothing, and at least one
     * absent frame has an empty original_id. A remote-only step also needs a recreation id.
     * validate uses this to allow absent frames that have no ORIGINAL_ID.
     */
    val sourceAbsenceAcknowledgement: Boolean
        get() = (!remoteOnly || recreationOperationId.isNotEmpty()) &&
            before.isEmpty() && applied.isEmpty() && creates.isEmpty() &&
            removes.isEmpty() && retired.isEmpty() &&
            absent.values.any { decodeDavCalendarKeptFrame(it).values["original_id"].isNullOrEmpty() }

    // Each newer format wraps the encoding of the step without its own fields.
    fun encode(): String {
        // The v8 layer is checked first, so it is always outermost. restoreRemote also forces the
        // v7 layer, so v8 always wraps a v7 encoding. Keys are sorted before encoding, so
        // {"b","a"} and {"a","b"} give the same text, which decode's round-trip check relies on.
        if (reparented.isNotEmpty()) {
            require(
                restoreRemote &&
                    reparented.all { it in before && it in applied }
            )
            return CollectionFields.encode(
                *arrayOf(
                    "dav-calendar-kept-native-v8",
                    copy(reparented = emptySet()).encode(),
                    CollectionFields.encode(*reparented.sorted().toTypedArray())
                )
            ).also { require(it.length <= 32_000_000) }
        }
        // Review flags and a recreation id share the v7 layer. Its third field is "created:<id>"
        // for a recreation, "remote" for a restore, or "1" for a metadata acceptance.
        val reviewControl = reviewStep || recreationOperationId.isNotEmpty()
        if (reviewControl) {
            val result = CollectionFields.encode(
                *arrayOf(
                    "dav-calendar-kept-native-v7",
                    copy(
                        metadataAcceptance = false,
                        restoreRemote = false,
                        recreationOperationId = ""
                    ).encode(),
                    when {
                        recreationOperationId.isNotEmpty() ->
                            "created:$recreationOperationId"
                        restoreRemote -> "remote"
                        else -> "1"
                    }
                )
            )
            // Exactly one of the three controls may be set. Both review flags together, or a flag
            // plus a recreation id, count 2 and throw even though a marker was already chosen
            // above.
            require(listOf(
                metadataAcceptance,
                restoreRemote,
                recreationOperationId.isNotEmpty()
            ).count { it } == 1)
            // A recreation id is accepted only when it names this same step.
            require(
                recreationOperationId.isEmpty() ||
                    recreationOperationId == stepId
            )
            // Every layer enforces the same 32,000,000-character limit that decode checks before
            // parsing.
            return result.also { require(it.length <= 32_000_000) }
        }
        // Layers go from the outside in as v8, v7, v6, v5, v4, v3, then base. A step with retired
        // rows and creates therefore encodes as v6 around v3 around v1 or v2. decode accepts each
        // tag only over the inner tags this order can produce.
        if (retired.isNotEmpty()) {
            return CollectionFields.encode(
                *arrayOf(
                    "dav-calendar-kept-native-v6",
                    copy(retired = emptyMap()).encode(),
                    encodeDavCalendarKeptFrames(retired)
                )
            ).also { require(it.length <= 32_000_000) }
        }
        if (absent.isNotEmpty()) {
            return CollectionFields.encode(
                *arrayOf(
                    "dav-calendar-kept-native-v5",
                    copy(absent = emptyMap()).encode(),
                    encodeDavCalendarKeptFrames(absent)
                )
            ).also { require(it.length <= 32_000_000) }
        }
        if (removes.isNotEmpty()) {
            return CollectionFields.encode(
                *arrayOf(
                    "dav-calendar-kept-native-v4",
                    copy(removes = emptyMap()).encode(),
                    encodeDavCalendarKeptFrames(removes)
                )
            ).also { require(it.length <= 32_000_000) }
        }
        // creates and created share one layer. A step with only created rows still writes an empty
        // creates field here.
        if (creates.isNotEmpty() || created.isNotEmpty()) {
            return CollectionFields.encode(
                *arrayOf(
                    "dav-calendar-kept-native-v3",
                    copy(creates = emptyMap(), created = emptyMap()).encode(),
                    encodeDavCalendarKeptFrames(creates),
                    encodeDavCalendarKeptFrames(created)
                )
            ).also { require(it.length <= 32_000_000) }
        }
        // The base v1 form has 8 fields. v2 marks remoteOnly and adds a trailing "1" as a ninth
        // field; listOfNotNull drops the null that takeIf gives when remoteOnly is false.
        return CollectionFields.encode(
            *listOfNotNull(
                if (remoteOnly) "dav-calendar-kept-native-v2"
                else "dav-calendar-kept-native-v1",
                stepId,
                requestVersion,
                state.name,
                nativeVersion,
                encodeDavCalendarKeptFrames(before),
                encodeDavCalendarKeptFrames(applied),
                checkpoint.encode(),
                "1".takeIf { remoteOnly }
            ).toTypedArray()
        ).also { require(it.length <= 32_000_000) }
    }

    /**
     * Starts from the checkpoint, rewrites each local frame, then adds the created frames. The
     * master is the created frame stored under the key that davCalendarKeptInsertedMasterKey picks
     * from creates; it exists only once that insert is confirmed.
     */
    fun acceptedSnapshot(): DavDeviceCalendarKeptSnapshot {
        // Because created is added after mapValues, a created key would replace a checkpoint key
        // of the same name. validateInsertions rules this out by keeping creates keys out of the
        // checkpoint and created keys inside creates.
        val insertedKey = davCalendarKeptInsertedMasterKey(creates)
        val master = insertedKey?.let(created::get)?.let(::decodeDavCalendarKeptFrame)
        return checkpoint.copy(
            localFrames = checkpoint.localFrames.mapValues { (key, encoded) ->
                val frame = decodeDavCalendarKeptFrame(encoded)
                // Reparented rows are pointed at the new master by setting original_id to the
                // master's provider _ID. getValue throws if the created master frame has no _ID.
                val restored = if (key in reparented && master != null) {
                    frame.values + ("original_id" to master.values.getValue(CalendarContract.Events._ID))
                } else frame.values
                // Only remote restores pass attendees through davCalendarKeptProviderAttendees;
                // other steps keep them as they are.
                val attendees = if (
                    restoreRemote
                ) davCalendarKeptProviderAttendees(frame.attendees)
                else frame.attendees
                encodeDavCalendarKeptFrame(
                    DavDeviceCalendarKeptFrame(
                        restored,
                        attendees,
                        frame.reminders,
                        frame.properties
                    )
                )
            } + created,
            localPresent = checkpoint.localPresent || master != null,
            historicalMaster = if (master != null) "" else checkpoint.historicalMaster
        )
    }

    /**
     * Every check throws instead of returning false: require throws IllegalArgumentException, and
     * getValue or single throw when a key or element is missing. The request must be CONFIRMED,
     * and the step must be DISPATCHING, CONFIRMED or NOT_APPLIED.
     */
    fun validate(request: DavDeviceCalendarKeptRequest, binding: DavDeviceBinding) {
        require(
            request.state == DavDeviceOperationState.CONFIRMED &&
                state in setOf(
                    DavDeviceOperationState.DISPATCHING,
                    DavDeviceOperationState.CONFIRMED,
                    DavDeviceOperationState.NOT_APPLIED
                )
        )
        // Both versions must be exactly 64 lowercase hex digits.
        require(
            requestVersion.matches(Regex("[a-f0-9]{64}")) &&
                nativeVersion.matches(Regex("[a-f0-9]{64}"))
        )
        // The step id must be lowercase hex in the 8-4-4-4-12 grouping.
        require(
            stepId.matches(
                Regex(
                    "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"
                )
            )
        )
        if (reviewStep) {
            // Review steps must be remote-only, may not set both flags, and carry no absent or
            // retired rows. A metadata acceptance also may not create, remove or reparent.
            require(
                !(metadataAcceptance && restoreRemote) && remoteOnly &&
                    absent.isEmpty() && retired.isEmpty() &&
                    (!metadataAcceptance || creates.isEmpty() &&
                        created.isEmpty() && removes.isEmpty() &&
                        reparented.isEmpty())
            )
            // A review step has no operation of its own in the binding, while the push branch
            // below needs exactly one.
            require(binding.operations.none { it.id == stepId })
            checkpoint.validate()
            // The checkpoint must belong to this binding and resource, be no newer than the
            // binding generation, record nativeVersion as its local revision, carry the current
            // mapping signature, and keep the request's remote id and time zone.
            require(
                checkpoint.source == binding.source &&
                    checkpoint.bindingId == binding.id &&
                    checkpoint.generation <= binding.generation &&
                    checkpoint.resourceId == request.snapshot.resourceId &&
                    checkpoint.localRevision == nativeVersion &&
                    checkpoint.commonSignature ==
                    davCalendarKeptMappingSignature(
                        binding,
                        checkpoint.resourceId
                    ) &&
                    checkpoint.remoteOriginal.id ==
                    request.snapshot.remoteOriginal.id &&
                    checkpoint.remoteOriginal.interpretationTimeZone ==
                    request.snapshot.remoteOriginal.interpretationTimeZone
            )
            // before covers the checkpoint rows plus the removed rows. applied must equal the
            // targets built with this step's marker, from the checkpoint frames for a restore or
            // from before for a metadata acceptance.
            require(
                before.keys == (checkpoint.localFrames.keys + removes.keys) &&
                    applied == metadataAcceptanceTargets(
                        if (restoreRemote) checkpoint.localFrames else before,
                        nativeStepMarker(request, stepId)
                    )
            )
            // Removed keys are gone from the checkpoint, and planned inserts are new rows. Every
            // removed frame is unchanged from before and is an occurrence with a non-empty
            // original_id.
            require(removes.keys.none { it in checkpoint.localFrames })
            require(creates.keys.none { it in before })
            require(removes.all { (key, encoded) ->
                before[key] == encoded &&
                    !decodeDavCalendarKeptFrame(encoded).values["original_id"].isNullOrEmpty()
            })
            // Each kept physical row is compared with its accepted checkpoint frame. Removed keys
            // are skipped because they have no checkpoint frame.
            before.filterKeys { it !in removes }.forEach { (key, encoded) ->
                val physical = decodeDavCalendarKeptFrame(encoded)
                val accepted = decodeDavCalendarKeptFrame(
                    checkpoint.localFrames.getValue(key)
                )
                // A restore compares only the identity fields, and not SYNC_DATA3, because the
                // remote copy replaces the rest.
                if (restoreRemote) {
                    (davCalendarNativeIdentityFields - CalendarContract.Events.SYNC_DATA3)
                        .forEach { require(physical.values[it] == accepted.values[it]) }
                } else {
                    // A metadata acceptance needs the whole frame unchanged except SYNC_DATA3.
                    // Both sides are compared through their encoded form.
                    require(
                        encodeDavCalendarKeptFrame(
                            DavDeviceCalendarKeptFrame(
                                physical.values -
                                    CalendarContract.Events.SYNC_DATA3,
                                physical.attendees,
                                physical.reminders,
                                physical.properties
                            )
                        ) == encodeDavCalendarKeptFrame(
                            DavDeviceCalendarKeptFrame(
                                accepted.values -
                                    CalendarContract.Events.SYNC_DATA3,
                                accepted.attendees,
                                accepted.reminders,
                                accepted.properties
                            )
                        )
                    )
                }
            }
            // A restore needs the remote side present, and one of two cases. Either the local side
            // is present and before has rows, or the local side is absent, a master insert is
            // planned and the checkpoint keys are exactly the reparented set.
            require(
                !restoreRemote || checkpoint.remotePresent &&
                    (
                        checkpoint.localPresent && before.isNotEmpty() ||
                            !checkpoint.localPresent &&
                            davCalendarKeptInsertedMasterKey(creates) != null &&
                            checkpoint.localFrames.keys == reparented
                    )
            )
            // Its result is discarded, so only an exception thrown from it affects validation.
            davCalendarKeptMembers(binding, checkpoint)
            validateInsertions(request, binding)
            // CONFIRMED must match exactly whether the request lists this step among its completed
            // transfers.
            require(
                (state == DavDeviceOperationState.CONFIRMED) ==
                    (stepId in request.completedTransfers)
            )
            // Confirmed review steps must have moved the request to exactly the snapshot
            // acceptedSnapshot builds.
            if (state == DavDeviceOperationState.CONFIRMED) {
                require(request.snapshot == acceptedSnapshot())
            }
            return
        }
        // A recreation id must resolve to a recreation known to the binding; otherwise
        // requireNotNull throws.
        val recreation = recreationOperationId.takeIf(String::isNotEmpty)?.let {
            requireNotNull(davCalendarKnownRecreation(binding, it))
        }
        // singleOrNull gives null for zero or duplicate matches, so "== true" makes reviewUpdate
        // false in those cases as well as for remote-only steps.
        val reviewUpdate = !remoteOnly && binding.operations.singleOrNull {
            it.id == stepId
        }?.let { davCalendarReconnectUpdateOperation(binding, it) } == true
        if (recreation != null) {
            // A recreation step must be remote-only and carry the recreation's request, version,
            // result, result version and calendar signature. Its before and absent keys must cover
            // exactly the recreation's native targets, and it may not create rows.
            val recreationIntent = requireNotNull(recreation.recreation)
            require(
                remoteOnly && recreationOperationId == stepId &&
                    recreationIntent.requestId == request.id &&
                    recreationIntent.requestVersion == requestVersion &&
                    checkpoint.remoteOriginal == recreation.result &&
                    checkpoint.remoteVersion == recreation.resultVersion &&
                    checkpoint.remotePresent &&
                    checkpoint.calendarSignature == recreation.calendarSignature &&
                    checkpoint.generation <= binding.generation &&
                    (before.keys + absent.keys) ==
                    recreationIntent.nativeTargets.keys &&
                    creates.isEmpty()
            )
        } else if (remoteOnly) {
            // A plain remote-only step has no binding operation and no absent rows.
            require(
                binding.operations.none { it.id == stepId } && absent.isEmpty()
            )
        } else {
            // A local push step needs exactly one operation with its id; single throws on none or
            // several.
            val operation = binding.operations.single { it.id == stepId }
            val payload = DavDeviceCalendarPushPayload.decode(
                operation.payloadReference
            )
            // The operation must be a confirmed PUSH_UPSERT whose payload names this source,
            // request and version, has a result, and matches the checkpoint's remote state and
            // schema. before and absent together cover the payload's kept-before keys, and creates
            // mirrors its kept creates.
            require(
                operation.state == DavDeviceOperationState.CONFIRMED &&
                    operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
                    payload.source == binding.source &&
                    payload.keepRequestId == request.id &&
                    payload.keepRequestVersion == requestVersion &&
                    payload.result != null &&
                    checkpoint.remoteOriginal == payload.result &&
                    checkpoint.remoteVersion == payload.resultVersion &&
                    (before.keys + absent.keys) == payload.keptBefore.keys &&
                    checkpoint.schemaVersion == payload.schemaVersion &&
                    creates.keys == payload.keptCreates.keys
            )
            absent.forEach { (key, encoded) ->
                require(payload.keptBefore[key] == encoded)
            }
            // A key absent from this step stays in the checkpoint only if the payload target row
            // is not deleted. For example, a target with DELETED "1" means the key must be missing
            // from localFrames.
            absent.keys.forEach { key ->
                val targetPresent = decodeDavCalendarKeptFrame(
                    payload.keptTargets.getValue(key)
                ).values[CalendarContract.Events.DELETED] == "0"
                require(key in checkpoint.localFrames == targetPresent)
            }
        }
        checkpoint.validate()
        require(
            checkpoint.remoteOriginal.id ==
                request.snapshot.remoteOriginal.id &&
                checkpoint.remoteOriginal.interpretationTimeZone ==
                request.snapshot.remoteOriginal.interpretationTimeZone
        )
        // Rebuilds the expected snapshot from the request, replacing only the fields this step
        // changes. Requiring equality below means every other field must already match the request
        // snapshot.
        val adapterBoundSnapshot = request.snapshot.copy(
            localFrames = checkpoint.localFrames,
            remoteOriginal = checkpoint.remoteOriginal,
            remoteVersion = checkpoint.remoteVersion,
            localRevision = nativeVersion,
            schemaVersion = checkpoint.schemaVersion
        )
        // A recreation also moves the generation and calendar signature forward and marks the
        // remote side present.
        val acceptedSnapshot = recreation?.let {
            adapterBoundSnapshot.copy(
                generation = checkpoint.generation,
                calendarSignature = it.calendarSignature,
                remotePresent = true
            )
        } ?: adapterBoundSnapshot
        require(checkpoint == acceptedSnapshot)
        // Removed frames match before exactly, and retired keys refer to rows in before or absent.
        require(removes.keys.all { it in before })
        require(removes.all { (key, encoded) -> before[key] == encoded })
        require(retired.keys.all { it in before || it in absent })
        // Retired rows must be deleted occurrences with a non-empty ORIGINAL_ID. Their _ID must
        // not belong to any row in before or absent.
        val frames = (before.values + absent.values).map(::decodeDavCalendarKeptFrame)
        val providerIds = frames.map { it.values[CalendarContract.Events._ID] }.toSet()
        retired.values.map(::decodeDavCalendarKeptFrame).forEach { frame ->
            require(
                frame.values[CalendarContract.Events.DELETED] == "1" &&
                    !frame.values[CalendarContract.Events.ORIGINAL_ID].isNullOrEmpty() &&
                    frame.values[CalendarContract.Events._ID] !in providerIds
            )
        }
        // Gives each retired frame back its marker before the combined membership call, so
        // membership is judged with retired rows counted.
        if (retired.isNotEmpty()) {
            val retiredFrames = retired.mapValues { (key, encoded) ->
                val frame = decodeDavCalendarKeptFrame(encoded)
                // singleOrNull returns null when no mapping matches or several do, and the
                // fallback is used in both cases.
                val common = binding.mappings.singleOrNull {
                    it.resourceId == checkpoint.resourceId &&
                        it.entityKey == key &&
                        it.providerId == frame.values[CalendarContract.Events._ID]
                }
                // The marker comes from the single matching mapping's baseline. Otherwise it is
                // the frame's own SYNC_DATA3, but only if SYNC_DATA1 is non-empty. Example: no
                // mapping and SYNC_DATA1 empty gives null, and SYNC_DATA3 is written as a null
                // entry rather than dropped.
                val marker = common?.let {
                    DavDeviceCalendarNativeBaseline.decode(
                        it.baselineProjection
                    ).event[CalendarContract.Events.SYNC_DATA3]
                } ?: frame.values[CalendarContract.Events.SYNC_DATA3]
                    .takeIf { frame.values[CalendarContract.Events.SYNC_DATA1].orEmpty().isNotEmpty() }
                encodeDavCalendarKeptFrame(
                    DavDeviceCalendarKeptFrame(
                        frame.values + (
                            CalendarContract.Events.SYNC_DATA3 to marker
                        ),
                        frame.attendees,
                        frame.reminders,
                        frame.properties
                    )
                )
            }
            davCalendarKeptMembers(
                binding,
                checkpoint.copy(
                    localFrames = checkpoint.localFrames + retiredFrames
                )
            )
        }
        // Absent rows are disjoint from before. Every checkpoint row that was not written must be
        // absent, and applied is before minus removes. Example: before {a, b} with removes {b}
        // requires applied {a}, and checkpoint keys other than a must be in absent.
        require(absent.keys.none { it in before })
        require((checkpoint.localFrames.keys - applied.keys).all { it in absent })
        require(
            applied.keys == (before.keys - removes.keys) &&
                checkpoint.localFrames.keys.containsAll(applied.keys)
        )
        // An absent frame with an empty ORIGINAL_ID is allowed only with a source-absence
        // acknowledgement, and only in a recreation or a local review update.
        absent.values.forEach {
            val empty = decodeDavCalendarKeptFrame(it).values[
                CalendarContract.Events.ORIGINAL_ID
            ].isNullOrEmpty()
            require(
                !empty ||
                    recreation != null &&
                    sourceAbsenceAcknowledgement ||
                    reviewUpdate && sourceAbsenceAcknowledgement
            )
        }
        // Removals may target only occurrence rows that have a non-empty ORIGINAL_ID.
        removes.values.forEach {
            require(
                !decodeDavCalendarKeptFrame(it).values[
                    CalendarContract.Events.ORIGINAL_ID
                ].isNullOrEmpty()
            )
        }
        // After the insert checks, every before and applied frame is decoded once, so a malformed
        // frame throws here. The state must match the completed-transfer listing.
        validateInsertions(request, binding)
        (before.values + applied.values).forEach { decodeDavCalendarKeptFrame(it) }
        require((state == DavDeviceOperationState.CONFIRMED) == (stepId in request.completedTransfers))
    }

    /**
     * Planned inserts must be new keys, and confirmed inserts must come from the plan. A CONFIRMED
     * step has confirmed every planned insert; any other state has confirmed none.
     */
    private fun validateInsertions(
        request: DavDeviceCalendarKeptRequest,
        binding: DavDeviceBinding
    ) {
        require(
            creates.keys.none { it in checkpoint.localFrames } &&
                created.keys.all { it in creates }
        )
        require(
            if (state == DavDeviceOperationState.CONFIRMED) {
                creates.keys == created.keys
            } else {
                created.isEmpty()
            }
        )
        // masterSource is the single checkpoint frame with an empty ORIGINAL_ID; it is null when
        // there is none or more than one.
        val sources = checkpoint.localFrames.values.map(::decodeDavCalendarKeptFrame)
        val masterSource = sources.singleOrNull {
            it.values[CalendarContract.Events.ORIGINAL_ID].isNullOrEmpty()
        }
        // inserted is the planned master insert, if davCalendarKeptInsertedMasterKey finds one in
        // creates.
        val insertedKey = davCalendarKeptInsertedMasterKey(creates)
        val inserted = insertedKey?.let(creates::getValue)
            ?.let(::decodeDavCalendarKeptFrame)
        if (inserted != null) {
            // A master insert is allowed only in a restore where no local master exists, the local
            // side is absent, and every checkpoint row is reparented. before may hold only
            // reparented and removed rows, and every one of them must be an occurrence.
            require(
                restoreRemote && masterSource == null && !checkpoint.localPresent &&
                    checkpoint.localFrames.keys == reparented &&
                    before.keys == reparented + removes.keys &&
                    before.values.none {
                        decodeDavCalendarKeptFrame(it).values[
                            CalendarContract.Events.ORIGINAL_ID
                        ].isNullOrEmpty()
                    }
            )
            // Exactly one mapping of the resource must have a master baseline, and it must use the
            // inserted key.
            val insertedMapping = binding.mappings.single {
                it.resourceId == checkpoint.resourceId &&
                    DavDeviceCalendarNativeBaseline.decode(
                        it.baselineProjection
                    ).event[CalendarContract.Events.ORIGINAL_ID].isNullOrEmpty()
            }
            require(
                insertedMapping.entityKey == insertedKey
            )
        }
        // Reparenting needs a master insert and covers exactly the rows this step writes.
        require(
            reparented.isEmpty() ||
                inserted != null && reparented == applied.keys
        )
        // Each insert takes its parent from the existing master, or else from the planned master;
        // requireNotNull throws if neither exists. It must share the parent's UID, target the
        // bound calendar and have LAST_SYNCED "0".
        creates.forEach { (key, encoded) ->
            val insert = decodeDavCalendarKeptFrame(encoded).values
            val parent = masterSource ?: requireNotNull(inserted)
            val master = parent.values
            val calendarId = binding.provider?.calendarId
            require(
                insert[CalendarContract.Events.UID_2445] ==
                    master[CalendarContract.Events.UID_2445] &&
                    insert[CalendarContract.Events.CALENDAR_ID] == "$calendarId" &&
                    insert[CalendarContract.Events.LAST_SYNCED] == "0"
            )
            // The master insert itself carries no original-event columns.
            if (key == insertedKey) {
                require(
                    insert[CalendarContract.Events.ORIGINAL_ID].isNullOrEmpty() &&
                        insert[CalendarContract.Events.ORIGINAL_SYNC_ID]
                            .isNullOrEmpty() &&
                        insert[CalendarContract.Events.ORIGINAL_INSTANCE_TIME]
                            .isNullOrEmpty()
                )
            } else {
                // With an inserted master as parent, the planned frame has no _ID, so occurrence
                // inserts must also lack ORIGINAL_ID.
                require(
                    insert[CalendarContract.Events.ORIGINAL_ID] ==
                        master[CalendarContract.Events._ID] &&
                        insert[CalendarContract.Events.ORIGINAL_ALL_DAY] ==
                        master[CalendarContract.Events.ALL_DAY]
                )
                // The key is derived from UID, the all-day flag and the instance time. A
                // non-numeric ORIGINAL_INSTANCE_TIME makes toLongOrNull return null, and
                // requireNotNull throws.
                require(
                    key == davCalendarOccurrenceEntityKey(
                        requireNotNull(insert[CalendarContract.Events.UID_2445]),
                        insert[CalendarContract.Events.ORIGINAL_ALL_DAY] == "1",
                        requireNotNull(
                            insert[CalendarContract.Events.ORIGINAL_INSTANCE_TIME]
                                ?.toLongOrNull()
                        )
                    )
                )
                // When the master is inserted in this same step, occurrences are linked through
                // the sync id that the master key produces.
                inserted?.let {
                    require(
                        insert[CalendarContract.Events.ORIGINAL_SYNC_ID] ==
                            davCalendarSyncId(
                                binding.id,
                                checkpoint.resourceId,
                                requireNotNull(insertedKey)
                            )
                    )
                }
            }
            // Inserts leave _ID to the provider and are stamped with binding id, resource key,
            // entity key, sync id and this step's marker. They must be neither dirty nor deleted.
            require(
                insert.containsKey(CalendarContract.Events._ID).not() &&
                    insert[CalendarContract.Events.SYNC_DATA1] == binding.id &&
                    insert[CalendarContract.Events.SYNC_DATA2] ==
                    davCalendarResourceKey(checkpoint.resourceId) &&
                    insert[CalendarContract.Events.SYNC_DATA4] == key &&
                    insert[CalendarContract.Events._SYNC_ID] ==
                    davCalendarSyncId(
                        binding.id,
                        checkpoint.resourceId,
                        key
                    ) &&
                    insert[CalendarContract.Events.SYNC_DATA3] ==
                    nativeStepMarker(request, stepId) &&
                    insert[CalendarContract.Events.DIRTY] == "0" &&
                    insert[CalendarContract.Events.DELETED] == "0"
            )
        }
        // Each confirmed row must parse as a provider row and hold every resolved planned value.
        // The resolved values can depend on the created master's provider _ID.
        created.forEach { (key, encoded) ->
            val provider = decodeDavCalendarKeptFrame(encoded).values
            DavDeviceCalendarRow.of(provider)
            val insertedId = insertedKey?.let(created::get)
                ?.let(::decodeDavCalendarKeptFrame)
                ?.values?.get(CalendarContract.Events._ID)
            resolvedDavCalendarKeptInsertionValues(
                decodeDavCalendarKeptFrame(creates.getValue(key)),
                insertedId
            ).forEach { (column, value) ->
                require(provider[column] == value)
            }
        }
        // Once anything is created, the resulting accepted snapshot must itself validate.
        if (created.isNotEmpty()) acceptedSnapshot().validate()
    }

    companion object {
        // Every decoded step must encode back to exactly the same text.
        fun decode(raw: String): DavDeviceCalendarKeptNativeStep {
            // Oversized input is rejected before any parsing.
            val bounded = raw.length <= 32_000_000
            require(bounded)
            val fields = CollectionFields.decode(raw)
            // Inner steps may not carry their own reparented set, so v8 appears at most once.
            if (fields.size == 3 &&
                fields[0] == "dav-calendar-kept-native-v8"
            ) {
                val base = decode(fields[1])
                require(base.reparented.isEmpty())
                return base.copy(
                    reparented = CollectionFields.decode(fields[2]).toSet()
                ).also { require(it.encode() == raw) }
            }
            // Only v2 to v6 may sit inside v7, so review steps are remote-only and nest neither v7
            // nor v8. Example: "created:abc" yields recreation id "abc" with both review flags
            // false.
            if (fields.size == 3 &&
                fields[0] == "dav-calendar-kept-native-v7"
            ) {
                val recreation = fields[2]
                    .takeIf { it.startsWith("created:") }
                    ?.removePrefix("created:")
                    .orEmpty()
                require(
                    (
                        fields[2] in setOf("1", "remote") ||
                            recreation.isNotEmpty()
                    ) &&
                        CollectionFields.decode(fields[1]).firstOrNull() in (2..6).map {
                            "dav-calendar-kept-native-v$it"
                        }
                )
                return decode(fields[1]).copy(
                    metadataAcceptance = fields[2] == "1",
                    restoreRemote = fields[2] == "remote",
                    recreationOperationId = recreation
                ).also { require(it.encode() == raw) }
            }
            // Each lower layer accepts only tags below its own, which matches the nesting order
            // encode produces.
            if (fields.size == 3 &&
                fields[0] == "dav-calendar-kept-native-v6"
            ) {
                require(
                    CollectionFields.decode(fields[1]).firstOrNull() in (1..5).map {
                        "dav-calendar-kept-native-v$it"
                    }
                )
                return decode(fields[1]).copy(
                    retired = decodeDavCalendarKeptFrames(fields[2])
                ).also { require(it.encode() == raw) }
            }
            if (fields.size == 3 &&
                fields[0] == "dav-calendar-kept-native-v5"
            ) {
                require(
                    CollectionFields.decode(fields[1]).firstOrNull() in setOf(
                        "dav-calendar-kept-native-v1",
                        "dav-calendar-kept-native-v2",
                        "dav-calendar-kept-native-v3",
                        "dav-calendar-kept-native-v4"
                    )
                )
                return decode(fields[1]).copy(
                    absent = decodeDavCalendarKeptFrames(fields[2])
                ).also { require(it.encode() == raw) }
            }
            if (fields.size == 3 &&
                fields[0] == "dav-calendar-kept-native-v4"
            ) {
                require(
                    CollectionFields.decode(fields[1]).firstOrNull() in setOf(
                        "dav-calendar-kept-native-v1",
                        "dav-calendar-kept-native-v2",
                        "dav-calendar-kept-native-v3"
                    )
                )
                return decode(fields[1]).copy(
                    removes = decodeDavCalendarKeptFrames(fields[2])
                ).also { require(it.encode() == raw) }
            }
            // v3 alone has four fields, planned and confirmed inserts, and wraps only a base form.
            if (fields.size == 4 &&
                fields[0] == "dav-calendar-kept-native-v3"
            ) {
                require(
                    CollectionFields.decode(fields[1]).firstOrNull() in setOf(
                        "dav-calendar-kept-native-v1",
                        "dav-calendar-kept-native-v2"
                    )
                )
                return decode(fields[1]).copy(
                    creates = decodeDavCalendarKeptFrames(fields[2]),
                    created = decodeDavCalendarKeptFrames(fields[3])
                ).also { require(it.encode() == raw) }
            }
            // The base form is v2 with exactly nine fields ending in "1", or v1 with exactly
            // eight.
            val remote = fields.firstOrNull() == "dav-calendar-kept-native-v2"
            require(
                remote && fields.size == 9 && fields[8] == "1" ||
                    !remote && fields.size == 8 &&
                    fields[0] == "dav-calendar-kept-native-v1"
            )
            // valueOf throws on an unknown state name. The checkpoint text is decoded by
            // DavDeviceCalendarKeptSnapshot.
            return DavDeviceCalendarKeptNativeStep(
                stepId = fields[1],
                requestVersion = fields[2],
                state = DavDeviceOperationState.valueOf(fields[3]),
                nativeVersion = fields[4],
                before = decodeDavCalendarKeptFrames(fields[5]),
                applied = decodeDavCalendarKeptFrames(fields[6]),
                checkpoint = DavDeviceCalendarKeptSnapshot.decode(fields[7]),
                remoteOnly = remote
            ).also { require(it.encode() == raw) }
        }
    }
}
