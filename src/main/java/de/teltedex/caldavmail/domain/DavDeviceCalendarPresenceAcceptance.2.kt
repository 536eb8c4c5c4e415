package de.teltedex.caldavmail.domain

/**
 * Removes the "dirty" and "sync_data3" values from every local frame and re-encodes it, leaving
 * keys, attendees, reminders and properties unchanged, so snapshots can be compared without those
 * two fields.
 */
internal fun reviewContent(snapshot: DavDeviceCalendarKeptSnapshot): Map<String, String> =
    snapshot.localFrames.mapValues { (_, encoded) ->
        val frame = decodeDavCalendarKeptFrame(encoded)
        encodeDavCalendarKeptFrame(
            DavDeviceCalendarKeptFrame(
                frame.values - setOf("dirty", "sync_data3"),
                frame.attendees,
                frame.reminders,
                frame.properties,
            ),
        )
    }

/**
 * Rebuilds each physical frame from the provenance inventory under its original key, then derives
 * presence and the historical master from the rebuilt frames.
 */
internal fun davCalendarReviewObservedSnapshot(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    checkpoint: DavDeviceCalendarKeptSnapshot,
    inventory: DavDeviceCalendarInventory,
    physicalFrames: Map<String, String> = checkpoint.localFrames,
): DavDeviceCalendarKeptSnapshot {
    val proof = davCalendarKeptProvenanceInventory(binding, request, inventory)
    val destination = LinkedHashMap<String, String>()
    physicalFrames.forEach { (key, encoded) ->
        val id = decodeDavCalendarKeptFrame(encoded).values["_id"]
        // single throws unless exactly one inventory event has an id matching the frame's "_id",
        // so every physical frame must map to one inventory row.
        val row = proof.events.single { event -> event.id.toString() == id }
        destination[key] = encodeDavCalendarKeptFrame(davCalendarKeptFrame(proof, row))
    }
    val frames = destination.values.map(::decodeDavCalendarKeptFrame)
    // The master is the only frame without an original_id.
    val master = frames.singleOrNull { frame -> frame.values["original_id"].isNullOrEmpty() }
    return checkpoint.copy(
        localPresent = master != null && master.values["deleted"] != "1",
        historicalMaster = master?.let { "" } ?: checkpoint.historicalMaster.ifEmpty {
            davCalendarKeptMasterReference(binding, checkpoint.resourceId, request.snapshot).second
                .let { reference -> encodeDavCalendarKeptFrame(reference) }
        },
        localFrames = destination,
    )
}

internal suspend fun prepareDavCalendarRemoteRestorePlan(
    binding: DavDeviceBinding,
    observed: DavDeviceCalendarKeptSnapshot,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
): DavCalendarRemoteRestorePlan {
    // Throws IllegalArgumentException unless the connection review yields a value and the remote
    // resource is present.
    require(calendarConnectionReview(binding) != null && observed.remotePresent)
    val document = loadDavCalendarKeptOriginal(binding, observed, originals)
    val resource = CalDavResource(observed.resourceId, observed.remoteVersion, document.text)
    val projection = prepareDavDeviceCalendarProjection(
        resource,
        originals,
        document.reference,
        observed.participants,
        observed.schemaVersion,
    )
    validateDavCalendarCapabilities(binding, inventory.calendar, projection)
    val remote = davCalendarKeptRemoteFrames(binding, inventory, projection)
    // Exactly one projected event must have a null originalStart; its entityKey identifies the
    // master.
    val master = projection.events.single { event -> event.originalStart == null }.entityKey
    // Keeps only local keys that also exist remotely; in the merge, remote values override local
    // ones, except for the native identity fields.
    val frames = observed.localFrames.filterKeys { key -> key in remote }.mapValues { (key, encoded) ->
        val local = decodeDavCalendarKeptFrame(encoded)
        val target = remote.getValue(key)
        val values = (local.values + target.values).toMutableMap()
        // Native identity fields are kept exactly as the local frame has them.
        davCalendarNativeIdentityFields.forEach { field ->
            if (field in local.values) values[field] = local.values[field] else values.remove(field)
        }
        // The restored frame is marked clean, undeleted and unsynced, takes the remote attendees
        // and reminders, and keeps the local properties.
        encodeDavCalendarKeptFrame(
            DavDeviceCalendarKeptFrame(
                values + mapOf("dirty" to "0", "deleted" to "0", "lastSynced" to "0"),
                davCalendarKeptProviderAttendees(target.attendees),
                target.reminders,
                local.properties,
            ),
        )
    }
    // validate() and davCalendarKeptMembers run on the merged snapshot before the plan is built.
    val snapshot = observed.copy(localPresent = master in frames, localFrames = frames).also { next ->
        next.validate()
        davCalendarKeptMembers(binding, next)
    }
    // Remote keys with no local frame become creates, and local keys missing remotely become
    // removes; when the master has no kept frame, every kept key is listed as reparented.
    return DavCalendarRemoteRestorePlan(
        snapshot = snapshot,
        creates = remote.filterKeys { key -> key !in frames }.mapValues { (_, frame) ->
            encodeDavCalendarKeptFrame(frame)
        },
        removes = observed.localFrames.keys - remote.keys,
        projection = projection,
        reparented = if (master in frames) emptySet() else frames.keys,
    )
}
