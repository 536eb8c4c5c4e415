/*
 * Records, for one CalDAV resource bound to a device calendar, the device-side and server-side
 * event frames last agreed on, keyed by member key, together with identity signatures, the server
 * etag, the original document reference and the local inventory revision. capture builds a
 * checkpoint from live state, and restore rebuilds one from a stored snapshot after re-checking
 * identity and participants. plan compares the stored frames with freshly captured frames on each
 * side, per field group, and derives a sync action or conflicts. request re-runs plan and packages
 * the checkpoint into a request only when nothing has moved since it was taken.
 */
package de.teltedex.caldavmail.domain

/**
 * local holds device-side frames and remote holds server-side frames as of the checkpoint; both
 * maps share one key space, so a key missing from one map means the event is absent on that side.
 */
class DavDeviceCalendarKeptCheckpoint private constructor(
    private val source: DavDeviceSource,
    private val bindingId: String,
    private val generation: Long,
    private val resourceId: String,
    private val commonSignature: String,
    private val calendarSignature: String,
    private val local: Map<String, DavDeviceCalendarKeptFrame>,
    private val remote: Map<String, DavDeviceCalendarKeptFrame>,
    private val remoteOriginal: CalendarOriginalReference,
    private val remoteVersion: String,
    private val localRevision: String,
    private val participants: Set<String>,
    private val schemaVersion: Int,
    private val normalizeLegacyRdate: Boolean = false,
    private val retainedEchoIds: List<String> = emptyList()
) {
    internal fun localPreview(): List<DavDeviceCalendarKeptFrame> = local.values.toList()
    /**
     * Frames known on the server side whose key has no device-side frame.
     */
    internal fun missingLocalPreview(): List<DavDeviceCalendarKeptFrame> = remote.filterKeys { key -> key !in local }.values.toList()
    internal fun missingRemotePreview(): List<DavDeviceCalendarKeptFrame> = local.filterKeys { key -> key !in remote }.values.toList()

    internal suspend fun request(
        binding: DavDeviceBinding,
        inventory: DavDeviceCalendarInventory,
        resource: CalDavResource,
        reference: CalendarOriginalReference,
        originals: CalendarOriginalDocuments
    ): DavDeviceCalendarKeptRequest {
        // Planned with direction BOTH and the checkpoint's own schemaVersion, so a checkpoint
        // restored under a newer schema is compared under the same rules it was built with.
        val plan = plan(binding, inventory, resource, reference, originals, DavDeviceDirection.BOTH, schemaVersion)
        // Any drift in inventory revision, original reference, exact etag or frames makes the
        // request fail with "observation_changed" rather than submit stale data.
        if (inventory.revision != localRevision || reference != remoteOriginal ||
            resource.etag != remoteVersion || plan.action != DavDeviceCalendarKeptAction.UNCHANGED
        ) {
            unavailable("observation_changed")
        }
        // Only the local frames are encoded into the snapshot; remote frames are not stored and
        // are recomputed from the stored original on restore.
        val snapshot = DavDeviceCalendarKeptSnapshot(
            source, bindingId, generation, resourceId, commonSignature, calendarSignature,
            local.mapValues { (_, frame) -> encodeDavCalendarKeptFrame(frame) }, remoteOriginal, remoteVersion,
            localRevision, participants.toSet(), schemaVersion
        )
        // Each request gets a fresh record id, and validate(binding) runs on it before it is
        // returned.
        return DavDeviceCalendarKeptRequest(
            newCalendarRecordId(), snapshot, nativeReminderIds = captureDavCalendarReminderIdentities(
                snapshot, inventory
            ), retainedEchoIds = retainedEchoIds
        ).apply { validate(binding) }
    }

    suspend fun plan(
        binding: DavDeviceBinding,
        inventory: DavDeviceCalendarInventory,
        resource: CalDavResource,
        reference: CalendarOriginalReference,
        originals: CalendarOriginalDocuments,
        direction: DavDeviceDirection,
        schemaVersion: Int = 2
    ): DavDeviceCalendarKeptPlan {
        // The failure message calls unavailable with "checkpoint_identity" when the binding,
        // resource href, mapping signature or encoded calendar differ from those captured.
        require(
            binding.source == source && binding.id == bindingId && binding.generation == generation &&
                resource.href == resourceId && mappingSignature(binding, resourceId) == commonSignature &&
                inventory.calendar.encode() == calendarSignature
        ) { unavailable("checkpoint_identity") }
        val review = review(binding, inventory, resourceId, originals, retainedEchoIds)
        val projection = projection(
            binding, inventory, resource, reference, originals, review, participants, schemaVersion
        )
        // singleOrNull yields null when there is no keep for this resource or more than one.
        val accepted = binding.calendarKeeps.singleOrNull { operation -> operation.snapshot.resourceId == resourceId }?.snapshot
        val currentLocal = captureDavCalendarKeptFrames(
            binding, review, inventory, accepted
        ).mapValues { (_, frame) ->
            if (normalizeLegacyRdate) davCalendarRdateStartFrame(frame) else frame
        }
        val currentRemote = davCalendarKeptRemoteFrames(binding, inventory, projection)
        // The union of all four key sets lets an event added or removed on either side show up; a
        // missing frame is passed as null.
        val fields = (local.keys + remote.keys + currentLocal.keys + currentRemote.keys).associateWith { key ->
            davCalendarKeptMemberChanges(local[key], currentLocal[key])
        }
        val remoteFields = (local.keys + remote.keys + currentLocal.keys + currentRemote.keys).associateWith { key ->
            davCalendarKeptMemberChanges(remote[key], currentRemote[key])
        }
        // A device-side change outside membership and the editable native, reminder and
        // participation fields, unless it is an implicit date change, makes the plan fail with
        // "native_field".
        val nativeRepresentationChanged = fields.any { (key, changed) ->
            changed.any { field ->
                field != "membership" && field !in davCalendarEditableNativeFields &&
                    field !in davCalendarEditableReminderFields &&
                    field !in davCalendarEditableParticipationFields &&
                    !davCalendarKeptImplicitDateChange(field, local[key], currentLocal[key])
            }
        }
        if (nativeRepresentationChanged) unavailable("native_field")
        // Changed fields are grouped into units, and a key conflicts on each unit changed on both
        // sides whose current device and server values are not equivalent.
        val conflicting = fields.mapValues { (key, changed) ->
            val nativeGroups = changed.mapTo(linkedSetOf(), ::davCalendarKeptUnit)
            val remoteGroups = remoteFields[key].orEmpty().mapTo(linkedSetOf(), ::davCalendarKeptUnit)
            buildSet {
                (nativeGroups intersect remoteGroups).forEach { unit ->
                    if (!davCalendarKeptMembersEquivalent(unit, currentLocal[key], currentRemote[key])) add(unit)
                }
                // A field edit on one side conflicts with the event being absent on the other side.
                if ((nativeGroups - "membership").isEmpty() || davCalendarKeptMemberPresent(currentRemote[key])) {
                    // Reached when the device has only membership changes or the server still has
                    // the event; a server field edit then conflicts if the device frame is gone.
                    if ((remoteGroups - "membership").isNotEmpty() && !davCalendarKeptMemberPresent(currentLocal[key])) {
                        add("membership")
                    }
                } else add("membership")
                // A membership change on one side combined with any change on the other conflicts
                // unless the two current frames are equivalent for membership.
                if (("membership" in nativeGroups && remoteGroups.isNotEmpty()) || ("membership" in remoteGroups && nativeGroups.isNotEmpty())) {
                    if (!davCalendarKeptMembersEquivalent("membership", currentLocal[key], currentRemote[key])) add("membership")
                }
                // Also flags membership when a side's change fills a key that was absent on that
                // side but present on the other at checkpoint time, again unless current frames
                // agree.
                if (("membership" in nativeGroups && !davCalendarKeptMemberPresent(local[key]) && davCalendarKeptMemberPresent(remote[key]))
                    || ("membership" in remoteGroups && !davCalendarKeptMemberPresent(remote[key]) && davCalendarKeptMemberPresent(local[key]))
                ) {
                    if (!davCalendarKeptMembersEquivalent("membership", currentLocal[key], currentRemote[key])) add("membership")
                }
            }
        }.filterValues(Set<String>::isNotEmpty)
        val nativeChanged = fields.any { it.value.isNotEmpty() }
        val remoteChanged = remoteFields.any { it.value.isNotEmpty() }
        // Unlike remoteChanged, which compares frames, this detects any new server version or new
        // original reference, even when the frames are identical.
        val remoteChanged2 = calendarMailEtagIdentity(resource.etag) != calendarMailEtagIdentity(remoteVersion) ||
            reference != remoteOriginal
        val localChanged = inventory.revision != localRevision
        // DEVICE_TO_DAV is blocked by a new server version, while DAV_TO_DEVICE is blocked by any
        // device-side frame change.
        val directionBlocks = direction == DavDeviceDirection.DEVICE_TO_DAV && remoteChanged2 ||
            direction == DavDeviceDirection.DAV_TO_DEVICE && nativeChanged
        // Both field maps share the same keys; converged means every changed unit already matches
        // on both sides, so only the checkpoint needs advancing.
        val convergedUnits = if (nativeChanged || remoteChanged) {
            fields.keys.all { key ->
                (fields.getValue(key) + remoteFields.getValue(key)).map(::davCalendarKeptUnit).toSet().all {
                    davCalendarKeptMembersEquivalent(it, currentLocal[key], currentRemote[key])
                }
            }
        } else false
        // Order matters: conflicts win, then convergence. For example, one device field changed
        // with the server untouched gives TO_DAV, and a new inventory revision with identical
        // frames gives CHECKPOINT_ONLY.
        val action = when {
            directionBlocks || conflicting.isNotEmpty() -> {
                DavDeviceCalendarKeptAction.CONFLICT
            }

            convergedUnits -> DavDeviceCalendarKeptAction.CHECKPOINT_ONLY
            nativeChanged && remoteChanged -> DavDeviceCalendarKeptAction.MERGE
            nativeChanged -> DavDeviceCalendarKeptAction.TO_DAV
            remoteChanged -> DavDeviceCalendarKeptAction.TO_NATIVE
            localChanged || remoteChanged2 -> DavDeviceCalendarKeptAction.CHECKPOINT_ONLY
            else -> DavDeviceCalendarKeptAction.UNCHANGED
        }
        return DavDeviceCalendarKeptPlan(
            action, fields, remoteFields, conflicting, reference, resource.etag,
            inventory.revision, directionBlocks,
            currentLocal.mapValues { requireNotNull(it.value.values["_id"]) as String }
        )
    }

    internal companion object {
        suspend fun capture(
            binding: DavDeviceBinding,
            inventory: DavDeviceCalendarInventory,
            resource: CalDavResource,
            reference: CalendarOriginalReference,
            originals: CalendarOriginalDocuments,
            schemaVersion: Int = 2,
            retainedEchoIds: List<String> = emptyList()
        ): DavDeviceCalendarKeptCheckpoint {
            val review = review(binding, inventory, resource.href, originals, retainedEchoIds)
            // Every retained echo must resolve to a parent whose original document can be loaded.
            for (id in retainedEchoIds) {
                val parent = requireNotNull(
                    davCalendarEchoParent(binding, binding.operations.single { it.id == id })?.result
                )
                originals.load(parent)
            }
            // Participants are stored so restore can reject a snapshot whose participant set has
            // since changed.
            val participants = davCalendarKeptParticipants(binding, review)
            val projection = projection(
                binding, inventory, resource, reference, originals, review, participants, schemaVersion
            )
            return DavDeviceCalendarKeptCheckpoint(
                source = binding.source, bindingId = binding.id, generation = binding.generation,
                resourceId = resource.href, commonSignature = mappingSignature(binding, resource.href),
                calendarSignature = inventory.calendar.encode(),
                local = captureDavCalendarKeptFrames(
                    binding, review, inventory,
                    binding.calendarKeeps.singleOrNull { it.snapshot.resourceId == resource.href }?.snapshot
                ), remote = davCalendarKeptRemoteFrames(binding, inventory, projection),
                remoteOriginal = reference, remoteVersion = resource.etag, localRevision = inventory.revision,
                participants = participants, schemaVersion = schemaVersion,
                retainedEchoIds = retainedEchoIds
            )
        }

        internal suspend fun restore(
            snapshot: DavDeviceCalendarKeptSnapshot,
            binding: DavDeviceBinding,
            inventory: DavDeviceCalendarInventory,
            originals: CalendarOriginalDocuments,
            schemaVersion: Int = 2
        ): DavDeviceCalendarKeptCheckpoint {
            // A snapshot carrying presence metadata fails with "accepted_presence_requires_review"
            // instead of being restored.
            snapshot.validate()
            if (snapshot.hasPresenceMetadata) unavailable("accepted_presence_requires_review")
            require(
                snapshot.source == binding.source && snapshot.bindingId == binding.id &&
                    snapshot.generation == binding.generation &&
                    snapshot.commonSignature == mappingSignature(binding, snapshot.resourceId) &&
                    snapshot.calendarSignature == inventory.calendar.encode()
            ) { unavailable("checkpoint_identity") }
            // Called without the retained echo list, unlike capture and plan.
            val review = review(binding, inventory, snapshot.resourceId, originals)
            val participants = davCalendarKeptParticipants(binding, review)
            require(snapshot.participants == participants) {
                unavailable("participants")
            }
            // Only an upgrade from schema 1 to schema 2 normalises stored RDATE frames; the flag
            // is kept so plan normalises current frames the same way.
            val legacyRdate = snapshot.schemaVersion == 1 && schemaVersion == 2
            val local = snapshot.localFrames.mapValues { (_, encoded) ->
                val frame = decodeDavCalendarKeptFrame(encoded)
                if (legacyRdate) davCalendarRdateStartFrame(frame) else frame
            }
            // Called only for its checks; an IllegalArgumentException becomes "native_identity",
            // and other exceptions propagate.
            try {
                davCalendarKeptMembers(binding, snapshot)
            } catch (e: IllegalArgumentException) {
                unavailable("native_identity")
            }
            val remoteOriginal = snapshot.remoteOriginal
            // Rebuilt from the stored href, etag and original text, so remote frames describe the
            // checkpoint's server state rather than the live server.
            val resource = CalDavResource(
                snapshot.resourceId,
                snapshot.remoteVersion,
                originals.load(remoteOriginal).text
            )
            val projection = projection(
                binding, inventory, resource, remoteOriginal, originals, review, participants,
                schemaVersion
            )
            return DavDeviceCalendarKeptCheckpoint(
                source = snapshot.source, bindingId = snapshot.bindingId,
                generation = snapshot.generation, resourceId = snapshot.resourceId,
                commonSignature = snapshot.commonSignature, calendarSignature = snapshot.calendarSignature,
                local = local,
                remote = davCalendarKeptRemoteFrames(binding, inventory, projection),
                remoteOriginal = remoteOriginal, remoteVersion = snapshot.remoteVersion,
                localRevision = binding.calendarKeeps.singleOrNull {
                    it.snapshot == snapshot && it.state == DavDeviceOperationState.CONFIRMED
                }?.confirmedVersion ?: snapshot.localRevision,
                participants = participants, schemaVersion = schemaVersion,
                normalizeLegacyRdate = legacyRdate,
                retainedEchoIds = binding.calendarKeeps.singleOrNull {
                    it.snapshot.resourceId == snapshot.resourceId
                }?.retainedEchoIds.orEmpty()
            )
        }
    }
}
