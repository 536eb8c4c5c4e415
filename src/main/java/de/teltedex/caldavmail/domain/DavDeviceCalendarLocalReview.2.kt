/*
 * Checks whether the device calendar rows mapped to one DAV calendar resource still match the
 * baseline recorded for them, and reports what changed locally. It first requires that no other
 * operation on the resource is still open. It rebuilds a before-inventory from each mapping's
 * native baseline, either decoded or, for legacy mappings, captured from the live row. It replays
 * the confirmed source operation against that inventory to prove the baseline agrees with the
 * stored provider versions and originals. It then pairs each mapping with its current row, or a
 * recreated row recorded by a confirmed keep, and diffs columns and child rows. Foreign rows that
 * carry this resource's sync tags are collected separately.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Columns that tie a device row to its calendar, its sync identity and its recurrence parent: 8
 * named columns plus sync_data1 to sync_data10, 18 in all. A matched row must carry the same value
 * as its expected identity in every one of them.
 */
val davCalendarNativeIdentityFields =
    setOf(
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
 * Runs on Dispatchers.Default and reads the inventory snapshot passed in. Any check that cannot
 * prove a baseline throws DavDeviceCalendarBaselineUnavailable with a reason code; a broken
 * precondition fails through require.
 */
suspend fun reviewDavDeviceCalendarLocalResource(
    binding: DavDeviceBinding,
    resourceId: String,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
    retainedEchoIds: Set<String> = emptySet(),
    detachedReview: Boolean = false,
    ownRecreation: DavDeviceOperation? = null,
): DavDeviceCalendarLocalReview =
    withContext(Dispatchers.Default) {
        binding.validate()
        // Detached, switching and stopping bindings are accepted only when the caller asks for a
        // detached review and the initial seed has completed.
        require(
            binding.source.kind == DavDeviceKind.CALENDAR &&
                    (
                            binding.phase in setOf(DavDevicePhase.SEEDING, DavDevicePhase.ACTIVE) ||
                                    detachedReview && binding.initialSeedComplete &&
                                    binding.phase in setOf(
                                        DavDevicePhase.DETACHED,
                                        DavDevicePhase.SWITCHING,
                                        DavDevicePhase.STOPPING,
                                    )
                            ),
        )
        davDeviceCalendarMemberIdentity(binding.source.collectionId, resourceId)
        require(inventory.bindingId == binding.id)
        require(binding.provider?.calendarId == inventory.calendar.id)
        val key = davCalendarResourceKey(resourceId)
        // A recreation operation may be excluded from the pending check below only if it belongs
        // to this binding and this key, is prepared or dispatching, and
        // davCalendarRecreationCanWrite accepts it.
        if (ownRecreation != null) {
            require(
                ownRecreation in binding.operations &&
                        ownRecreation.entityKey == key &&
                        ownRecreation.state in setOf(
                            DavDeviceOperationState.PREPARED,
                            DavDeviceOperationState.DISPATCHING,
                        ) &&
                        davCalendarRecreationCanWrite(binding, ownRecreation),
            )
        }
        // Each retained echo id must resolve to exactly one operation on this key that is known
        // not to have executed. singleOrNull makes a duplicated or unknown id fail the same way as
        // a wrong key.
        if (retainedEchoIds.any { echo ->
                val operation = binding.operations.singleOrNull { it.id == echo }
                operation == null || operation.entityKey != key ||
                        !davCalendarEchoKnownNonexecution(binding, operation)
            }
        ) {
            throw DavDeviceCalendarBaselineUnavailable("operation_pending")
        }
        // Any other operation on this key that is neither confirmed nor settled means the rows may
        // still change, so no baseline is given.
        if (
            binding.operations.any {
                it.entityKey == key && it.id != ownRecreation?.id &&
                        it.id !in retainedEchoIds &&
                        it.state != DavDeviceOperationState.CONFIRMED &&
                        !davCalendarOperationSettled(binding, it)
            }
        ) {
            throw DavDeviceCalendarBaselineUnavailable("operation_pending")
        }
        val mappings = binding.mappings.filter { it.resourceId == resourceId }
        require(mappings.isNotEmpty())
        val reference = checkNotNull(mappings.first().original)
        // Every mapping of the resource must share the first mapping's original and a non-null
        // normalized etag identity, so the first mapping stands for all of them below.
        val remoteVersion = calendarMailEtagIdentity(mappings.first().remoteVersion)
        require(
            remoteVersion != null &&
                    mappings.all {
                        it.original == reference &&
                                calendarMailEtagIdentity(it.remoteVersion) ==
                                remoteVersion
                    },
        )
        // A null result means no confirmed operation can be found for this reference and version.
        val point = davCalendarConfirmedSource(
            binding,
            resourceId,
            reference,
            mappings.first().remoteVersion,
        ) ?: throw DavDeviceCalendarBaselineUnavailable("source_reference")
        val confirmed = point.operation
        val projection = loadDavCalendarConfirmedProjection(point, originals)

        // The confirmed projection must cover exactly the mapped entity keys, with no extra and no
        // missing entity.
        require(projection.events.map { it.entityKey }.toSet() == mappings.map { it.entityKey }.toSet())
        val setup = validateDavCalendarCapabilities(binding, inventory.calendar, projection)
        val byId = inventory.events.associateBy { it.id.toString() }

        // Keeps mapping order and stores, per entity key, the baseline paired with whether it was
        // taken from the legacy path.
        val baselines = linkedMapOf<String, Pair<DavDeviceCalendarNativeBaseline, Boolean>>()
        mappings.forEach { mapping ->
            val projected = projection.events.single { it.entityKey == mapping.entityKey }
            // A mapping is legacy when its stored baseline equals the legacy projection built from
            // the confirmed event. In that case the baseline is captured from the live row, which
            // must exist, must not be deleted, and must give the stored revision.
            val legacy = mapping.baselineProjection ==
                    davCalendarLegacyProjectionBaseline(projected, setup.owner(binding))
            val baseline =
                if (legacy) {
                    val row = byId[mapping.providerId] ?: throw DavDeviceCalendarBaselineUnavailable("legacy_changed")
                    if (row.get("deleted") != "0") throw DavDeviceCalendarBaselineUnavailable("legacy_changed")
                    // The revision is computed with dirty forced to 0, so the check runs as if the
                    // row were not flagged dirty.
                    val clean = DavDeviceCalendarRow.of(row.values + ("dirty" to "0"))
                    if (davCalendarEventRevision(inventory, clean) != mapping.providerVersion) {
                        throw DavDeviceCalendarBaselineUnavailable("legacy_changed")
                    }
                    DavDeviceCalendarNativeBaseline.capture(inventory, clean)
                } else {
                    DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection)
                }
            // Both paths must agree with the mapping on the provider id and the provider version.
            if (
                baseline.event.id.toString() != mapping.providerId ||
                baseline.providerVersion != mapping.providerVersion
            ) {
                throw DavDeviceCalendarBaselineUnavailable("native_version")
            }
            baselines[mapping.entityKey] = baseline to legacy
        }

        val old = mappings.map { baselines.getValue(it.entityKey).first }
        // Rebuilds the device state as the baselines record it, including attendees, reminders and
        // extended properties, so the confirmed operation can be replayed against it.
        val before = DavDeviceCalendarInventory.create(
            binding,
            inventory.calendar,
            old.map(DavDeviceCalendarNativeBaseline::event),
            old.flatMap(DavDeviceCalendarNativeBaseline::attendees),
            old.flatMap(DavDeviceCalendarNativeBaseline::reminders),
            old.flatMap(DavDeviceCalendarNativeBaseline::properties),
        )
        val resource =
            when (confirmed.kind) {
                DavDeviceOperationKind.PUSH_FOLLOWING ->
                    observeDavCalendarCanonicalBaseline(binding, confirmed.id, projection, before)
                else -> {
                    // Replay the confirmed write as if it were still in flight.
                    val probe = confirmed.copy(state = DavDeviceOperationState.DISPATCHING)
                    val view = binding.copy(
                        operations = binding.operations.map {
                            if (it.id == probe.id) probe else it
                        },
                    )
                    // Tracking-only payloads go through the canonical-write observer, other
                    // payloads through the write observer. In both cases the view holds the probe
                    // in place of the confirmed operation.
                    if (DavDeviceCalendarWritePayload.decode(probe.payloadReference).trackingOnly) {
                        observeDavDeviceCalendarCanonicalWrite(view, probe, projection, before)
                    } else {
                        observeDavDeviceCalendarWrite(view, probe, projection, before)
                    }
                }
            } ?: throw DavDeviceCalendarBaselineUnavailable("source_baseline")
        // The lazy message throws, so a mismatch raises DavDeviceCalendarBaselineUnavailable and
        // not IllegalArgumentException. single also fails if the replay yields an entity key the
        // resource does not map.
        require(
            resource.mappings.all { observed ->
                val stored = mappings.single { it.entityKey == observed.entityKey }
                observed.providerVersion == stored.providerVersion &&
                        observed.original == stored.original
            },
        ) { throw DavDeviceCalendarBaselineUnavailable("source_baseline") }
        // Several confirmed keeps for the resource give null here, the same as none.
        val kept = binding.calendarKeeps.singleOrNull {
            it.snapshot.resourceId == resourceId &&
                it.state == DavDeviceOperationState.CONFIRMED
        }
        // With a keep, exactly one baseline must have no original_id, or single throws. The
        // recreated master is then the single parentless device event whose frame the keep records
        // for that key. It stays null if no event or several events match.
        val recreatedMaster = kept
            ?.let { record ->
                val masterKey =
                    baselines.entries.single {
                        it.value.first.event.get("original_id").isNullOrEmpty()
                    }.key
                inventory.events.singleOrNull { event ->
                    event.get("original_id").isNullOrEmpty() &&
                        davCalendarKeptRecreatedMasterRecorded(
                            binding,
                            record.snapshot,
                            masterKey,
                            davCalendarKeptFrame(inventory, event),
                        )
                }
            }
        val reviews =
            mappings.map { mapping ->
                val entry = baselines.getValue(mapping.entityKey)
                val baseline = entry.first
                val legacy = entry.second
                // A kept frame for this entity counts only if
                // davCalendarKeptRecreatedMasterRecorded accepts it for this key.
                val recreated =
                    kept?.snapshot?.localFrames?.get(mapping.entityKey)
                        ?.let(::decodeDavCalendarKeptFrame)
                        ?.takeIf { frame ->
                            kept != null && davCalendarKeptRecreatedMasterRecorded(
                                binding,
                                kept.snapshot,
                                mapping.entityKey,
                                frame,
                            )
                        }
                // The row is looked up first by the mapped provider id, then by the _id of the
                // recorded recreated frame, and for a master baseline last by the recreated
                // master.
                val row =
                    byId[mapping.providerId]
                        ?: recreated?.values?.get("_id")?.let(byId::get)
                        ?: baseline.takeIf { baseline.event.get("original_id").isNullOrEmpty() }
                            ?.let { recreatedMaster }
                if (row != null) {
                    // A row found under its own provider id is checked against the baseline event.
                    // A replacement row is checked against its recreated frame, or else the
                    // recreated master.
                    val identity =
                        when (row.id.toString()) {
                            mapping.providerId -> baseline.event.values
                            else -> recreated?.values ?: requireNotNull(recreatedMaster).values
                        }.let { values ->
                            // A child row re-parented onto the recreated master is checked against its recorded frame.
                            if (
                                recreatedMaster != null && !baseline.event.get("original_id").isNullOrEmpty()
                            ) {
                                // A restore step that is still dispatching and re-parented this
                                // entity offers its applied frame and its checkpoint frame before
                                // the keep snapshot frame. The first frame equal to the row on
                                // every identity field except original_id is chosen. If none
                                // matches, the identity is left unchanged.
                                val pending =
                                    kept?.nativeStep?.takeIf {
                                        it.restoreRemote &&
                                                it.state == DavDeviceOperationState.DISPATCHING &&
                                                mapping.entityKey in it.reparented
                                    }
                                val recorded =
                                    listOfNotNull(
                                        pending?.applied?.get(mapping.entityKey),
                                        pending?.checkpoint?.localFrames?.get(mapping.entityKey),
                                        kept?.snapshot?.localFrames?.get(mapping.entityKey),
                                    )
                                        .map(::decodeDavCalendarKeptFrame)
                                        .firstOrNull { frame ->
                                            (davCalendarNativeIdentityFields - "original_id").all {
                                                row.get(it) == frame.values[it]
                                            }
                                        }
                                        ?: return@let values
                                // The chosen frame stands in only when the row already points at
                                // the recreated master, with original_id replaced by the master's
                                // id.
                                if (row.get("original_id") == recreatedMaster.id.toString()) {
                                    recorded.values + ("original_id" to recreatedMaster.id.toString())
                                } else {
                                    values
                                }
                            } else {
                                values
                            }
                        }
                    require(
                        davCalendarNativeIdentityFields.all { field ->
                            row.get(field) == identity[field]
                        },
                    ) { throw DavDeviceCalendarBaselineUnavailable("native_identity") }
                    // The dirty and deleted flags must be exactly "0" or "1", so later equality
                    // tests against "0" are exhaustive.
                    require(
                        row["dirty"] in setOf("0", "1") &&
                            row["deleted"] in setOf("0", "1"),
                    )
                }
                // A column counts when only one side has it or the values differ; dirty and
                // deleted are ignored. For example, a row whose description changed and that is
                // marked dirty yields just the description column. A missing row yields none.
                val fields =
                    if (row == null) {
                        emptySet()
                    } else {
                        (row.values.keys + baseline.event.values.keys)
                            .filter {
                                it !in setOf("dirty", "deleted") &&
                                        (
                                                it in row.values != it in baseline.event.values ||
                                                        row[it] != baseline.event[it]
                                                )
                            }
                            .sorted()
                            .toSet()
                    }
                // Drops _id and event_id and sorts the encodings. Children re-inserted under new
                // ids, or in another order, therefore compare equal.
                fun encodeChildren(rows: List<DavDeviceCalendarRow>, eventId: Long) =
                    rows.filter { it["event_id"] == eventId.toString() }
                        .map {
                            encodeDavCalendarValues(it.values - setOf("_id", "event_id"))
                        }
                        .sorted()
                        .toTypedArray()
                        .let { CollectionFields.encode(*it) }
                // With no row, the child set counts as changed only if the baseline had children.
                val attendees = row == null && baseline.attendees.isNotEmpty() ||
                        row != null &&
                        encodeChildren(inventory.attendees, row.id) != encodeChildren(baseline.attendees, baseline.event.id)
                val reminders = row == null && baseline.reminders.isNotEmpty() ||
                        row != null &&
                        encodeChildren(inventory.reminders, row.id) != encodeChildren(baseline.reminders, baseline.event.id)
                val properties = row == null && baseline.properties.isNotEmpty() ||
                        row != null &&
                        encodeChildren(inventory.extendedProperties, row.id) !=
                        encodeChildren(baseline.properties, baseline.event.id)
                // Set when a live row shows no content change while its revision still differs
                // from the mapped version.
                val tracking =
                    row != null &&
                            row["deleted"] == "0" &&
                            fields.isEmpty() &&
                            !attendees && !reminders && !properties &&
                            davCalendarEventRevision(inventory, row) != mapping.providerVersion
                DavDeviceCalendarEventReview(
                    mapping,
                    baseline,
                    row,
                    fields,
                    attendees,
                    reminders,
                    properties,
                    tracking,
                    legacy,
                )
            }
        // Includes both the mapped ids and the ids of rows actually matched, so replacement rows
        // are not reported as foreign.
        val ownIds =
            (
                    mappings.map { it.providerId } +
                            reviews.mapNotNull { it.current?.id?.toString() }
                    ).toSet()
        val masterIds =
            reviews
                .filter { it.baseline.event.get("original_id").isNullOrEmpty() }
                .flatMap { listOfNotNull(it.mapping.providerId, it.current?.id?.toString()) }
                .toSet()
        // The sync ids that this binding would assign to each projected entity; rows carrying one
        // are caught even without binding tags.
        val recovery =
            projection.events
                .map { davCalendarSyncId(binding.id, resourceId, it.entityKey) }
                .toHashSet()
        // Unowned rows are reported when they carry this binding and key in sync_data1 and
        // sync_data2, carry a recovery sync id, or point at one of the resource's master rows. &&
        // binds tighter than ||, so the tag test needs both columns.
        val unmapped =
            inventory.events.filter {
                it.id.toString() !in ownIds &&
                        (
                                it.get("sync_data1") == binding.id &&
                                        it.get("sync_data2") == key ||
                                        it["_sync_id"] in recovery ||
                                        it["original_id"] in masterIds
                                )
            }
        DavDeviceCalendarLocalReview(
            binding.source,
            binding.id,
            binding.generation,
            resourceId,
            reference,
            point.remoteVersion,
            inventory.revision,
            binding.phase == DavDevicePhase.ACTIVE &&
                    binding.initialSeedComplete &&
                    binding.direction != DavDeviceDirection.DAV_TO_DEVICE,
            reviews,
            unmapped,
        )
    }
