/*
 * Plans, writes and confirms insertions of kept calendar events. The targets function turns each
 * logical frame into a provider row frame. The append function turns those encoded targets into
 * insert changes, master first. The observe function later finds the inserted rows by sync id and
 * accepts them. Frames pass between these steps as encoded strings keyed by entity key, and an
 * inserted master is the one create whose original instance time is empty.
 */
package de.teltedex.caldavmail.domain

import android.provider.CalendarContract

/**
 * Returns an encoded target frame for each logical entry, keyed like the logical map; it throws
 * when a requirement fails or when the keep would clash with the device calendar.
 */
internal fun davCalendarKeptInsertionTargets(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    stepId: String,
    logical: Map<String, String>,
    projection: DavDeviceCalendarProjection,
    inventory: DavDeviceCalendarInventory,
    applied: Map<String, String>,
    pendingRemovalIds: Set<String> = emptySet(),
    allowMasterCreation: Boolean = false,
    reparented: Set<String> = emptySet(),
): Map<String, String> {
    if (logical.isEmpty()) return emptyMap()
    val owner = validateDavCalendarCapabilities(binding, inventory.calendar, projection).owner(binding)
    // Throws unless the projection holds exactly one event without an original start.
    val master = projection.events.single { it.originalStart == null }
    // The master counts as created only when it is kept but has no applied frame yet.
    val masterCreation = master.entityKey in logical && master.entityKey !in applied
    // A master may be created only when allowed, and every already applied entry must then be one
    // of the reparented keys.
    require(!masterCreation || (allowMasterCreation && applied.keys == reparented))
    // Reparenting only happens together with a master creation, and each applied frame must
    // already carry an original_id.
    require(reparented.isEmpty() || masterCreation && applied.values.all {
        decodeDavCalendarKeptFrame(it).values["original_id"].orEmpty().isNotEmpty()
    })
    // The parent values come from the master's applied frame if there is one, otherwise from its
    // projected native values.
    val parentValues = applied[master.entityKey]?.let { decodeDavCalendarKeptFrame(it).values }
        ?: davCalendarNativeValues(master, owner)
    val parentId = parentValues[CalendarContract.Events._ID]
    return logical.mapValues { (entityKey, encoded) ->
        val event = projection.events.single { it.entityKey == entityKey }
        // Every entry must be an exception, unless it is the master being created in this call.
        require(event.originalStart != null || masterCreation && entityKey == master.entityKey)
        // An exception of an existing master must not duplicate a native
        // exception at the same original instance.
        if (!masterCreation && inventory.events.any { row ->
                !pendingRemovalIds.contains(row.id.toString()) &&
                    row[CalendarContract.Events.ORIGINAL_ID] == parentId &&
                    row[CalendarContract.Events.ORIGINAL_INSTANCE_TIME]?.toLongOrNull() == event.originalStart
            }) throw DavDeviceCalendarKeptChangesUnavailable("membership")
        val podest = DavDeviceCalendarKeptFrame(
            davCalendarNativeValues(event, owner),
            davCalendarNativeAttendees(event, owner),
            event.reminders,
            emptyList(),
        )
        // The encoded logical frame must match what the projection yields, so only the projected
        // values are written.
        require(davCalendarKeptChangedFields(decodeDavCalendarKeptFrame(encoded), podest).isEmpty())
        // For example, an exception with originalAllDay "1" under a parent whose allDay is "0" is
        // rejected as a conflict.
        if (event.originalStart != null && event.values["originalAllDay"] != parentValues["allDay"]) {
            throw DavDeviceCalendarKeptChangesUnavailable("conflict")
        }
        DavDeviceCalendarKeptFrame(
            (davCalendarWriteValues(binding, "keep:${request.id}:$stepId", projection, event, owner) +
                mapOf(
                    CalendarContract.Events.ORIGINAL_ID to if (event.originalStart == null) null else parentId,
                    CalendarContract.Events.LAST_SYNCED to "0",
                    CalendarContract.Events.HAS_ALARM to event.values["hasAlarm"],
                    CalendarContract.Events.SELF_ATTENDEE_STATUS to event.values["selfAttendeeStatus"],
                )).also { require(CalendarContract.Events._ID !in it) },
            davCalendarKeptProviderAttendees(podest.attendees),
            podest.reminders,
            emptyList(),
        ).let(::encodeDavCalendarKeptFrame)
    }
}

/**
 * Returns null when no create, or more than one, lacks an original instance time.
 */
internal fun davCalendarKeptInsertedMasterKey(creates: Map<String, String>): String? =
    creates.entries.singleOrNull {
        decodeDavCalendarKeptFrame(it.value).values[CalendarContract.Events.ORIGINAL_INSTANCE_TIME].orEmpty().isEmpty()
    }?.key

/**
 * Only an exception whose parent id is still empty gets the inserted master's id, and it throws if
 * that id is null.
 */
internal fun resolvedDavCalendarKeptInsertionValues(
    frame: DavDeviceCalendarKeptFrame,
    insertedMasterId: String?,
): Map<String, String?> =
    if (frame.values[CalendarContract.Events.ORIGINAL_INSTANCE_TIME].orEmpty().isNotEmpty() &&
        frame.values[CalendarContract.Events.ORIGINAL_ID].orEmpty().isEmpty()
    ) frame.values + (CalendarContract.Events.ORIGINAL_ID to requireNotNull(insertedMasterId))
    else frame.values

internal fun observeDavCalendarKeptInsertions(
    step: DavDeviceCalendarKeptNativeStep,
    inventory: DavDeviceCalendarInventory,
): Map<String, String>? {
    val observed = linkedMapOf<String, String>()
    // The master row is located first, because its row id completes each exception's ORIGINAL_ID
    // before matching.
    val masterKey = davCalendarKeptInsertedMasterKey(step.creates)
    // Resolve the parent only from its provider-assigned sync id.
    val insertedMasterId = masterKey?.let { parentKey ->
        val target = decodeDavCalendarKeptFrame(step.creates.getValue(parentKey))
        // A missing or ambiguous master row makes the whole observation return null.
        inventory.events.singleOrNull {
            it[CalendarContract.Events._SYNC_ID] == target.values[CalendarContract.Events._SYNC_ID]
        }?.id?.toString() ?: return null
    }
    step.creates.forEach { (entityKey, encoded) ->
        val logical = decodeDavCalendarKeptFrame(encoded)
        val target = DavDeviceCalendarKeptFrame(
            resolvedDavCalendarKeptInsertionValues(logical, insertedMasterId),
            logical.attendees,
            logical.reminders,
            logical.properties,
        )
        // Every create must match exactly one row by sync id, or nothing is reported as observed.
        val row = inventory.events.singleOrNull {
            it[CalendarContract.Events._SYNC_ID] == target.values[CalendarContract.Events._SYNC_ID]
        } ?: return null
        // The row is rejected unless its flags are plain 0 or 1, LAST_SYNCED is still the written
        // "0", and every identity field except _ID equals the target.
        if (row[CalendarContract.Events.DIRTY] !in setOf("0", "1") ||
            row[CalendarContract.Events.DELETED] !in setOf("0", "1") ||
            row[CalendarContract.Events.LAST_SYNCED] != "0" ||
            (davCalendarNativeIdentityFields - CalendarContract.Events._ID).any {
                row[it] != target.values[it]
            }
        ) return null
        val actual = davCalendarKeptFrame(inventory, row)
        // The written values and children take precedence over the row read
        // back; the row supplies its id and the remaining provider columns.
        var accepted = DavDeviceCalendarKeptFrame(
            actual.values + target.values + mapOf(
                CalendarContract.Events._ID to row.id.toString(),
                CalendarContract.Events.DIRTY to "0",
                CalendarContract.Events.DELETED to "0",
            ),
            target.attendees,
            target.reminders,
            actual.properties,
        )
        // Overlays participants, then reminders. A unit that cannot be overlaid leaves the frame
        // unchanged on a dirty row but rejects a clean one.
        listOf("participants", "reminders").forEach { unit ->
            accepted = try {
                val userValue = overlayKeptUnit(actual, target, unit)
                overlayKeptUnit(accepted, userValue, unit)
            } catch (_: DavDeviceCalendarKeptChangesUnavailable) {
                if (row[CalendarContract.Events.DIRTY] == "0") return null
                accepted
            }
        }
        // A clean row must be undeleted and already match the accepted frame.
        if (row[CalendarContract.Events.DIRTY] == "0" &&
            (row[CalendarContract.Events.DELETED] != "0" ||
                davCalendarKeptChangedFields(actual, accepted).isNotEmpty())
        ) return null
        // Each create is recorded only after all its checks pass; the map keeps the creates'
        // order.
        observed[entityKey] = encodeDavCalendarKeptFrame(accepted)
    }
    return observed
}

/**
 * Appends an insert for each of [creates], the inserted master first so that
 * its exceptions can back-reference it. Returns the operation index of each
 * inserted key.
 */
internal fun appendDavCalendarKeptInsertions(
    changes: MutableList<DavCalendarChange>,
    creates: Map<String, String>,
): Map<String, Int> {
    val inserted = linkedMapOf<String, Int>()
    // The master must come first so its operation index exists before any exception refers back to
    // it.
    val masterKey = davCalendarKeptInsertedMasterKey(creates)
    var masterOperation: Int? = null
    creates.entries
        .sortedWith(
            compareBy<Map.Entry<String, String>> {
                if (it.key == masterKey) 0 else 1
            }.thenBy { it.key },
        )
        .forEach { (entityKey, encoded) ->
            val frame = decodeDavCalendarKeptFrame(encoded)
            // The index of the new insert is the current size of the list, since children are
            // appended after each event.
            val operation = changes.size
            inserted[entityKey] = operation
            // Without a recognized master, exceptions are inserted with no back-reference.
            val extraBackRefs = if (entityKey == masterKey || masterKey == null) {
                emptyMap()
            } else {
                mapOf(CalendarContract.Events.ORIGINAL_ID to requireNotNull(masterOperation))
            }
            // HAS_ALARM, SELF_ATTENDEE_STATUS and LAST_SYNCED stay in the frame for later checks
            // but are not part of the insert.
            changes += DavCalendarChange(
                table = DavCalendarTable.EVENTS,
                kind = DavCalendarChangeKind.INSERT,
                values = frame.values - setOf(
                    CalendarContract.Events.HAS_ALARM,
                    CalendarContract.Events.SELF_ATTENDEE_STATUS,
                    CalendarContract.Events.LAST_SYNCED,
                ),
                backReferences = extraBackRefs,
            )
            if (entityKey == masterKey) masterOperation = operation
            // The event's attendees and reminders refer to the event by its operation index,
            // because its row id is not yet known.
            appendDavCalendarProjectedChildren(
                changes = changes,
                eventOperation = operation,
                eventId = null,
                attendees = frame.attendees,
                reminders = frame.reminders,
            )
        }
    return inserted
}
