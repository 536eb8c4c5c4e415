/*
 * Turns deleted device rows for recurrence exceptions into exclusions on the master event of a
 * calendar document, and turns new native exception rows into materialized occurrences. Both
 * preparers locate the single master through its empty original_id, project the document before
 * and after editing, and throw DavDeviceCalendarOriginalUpdateUnsupported when a change cannot be
 * shown exactly. davCalendarNativeOccurrenceKey links both paths: it checks that a device row is
 * an exception of the master and derives its entity key. davCalendarPushOccurrenceRows applies the
 * same key check to the additions carried in a push payload and returns their decoded rows.
 */
package de.teltedex.caldavmail.domain

/**
 * Builds the encoded baseline frame for a device row that is marked deleted, recording it as if it
 * were still clean and present.
 */
internal fun davCalendarOccurrenceRemovalFrame(
    inventory: DavDeviceCalendarInventory,
    row: DavDeviceCalendarRow
): String {
    // Only a deleted row whose dirty flag is "0" or "1" is accepted, and anything else fails with
    // IllegalArgumentException.
    require(row["deleted"] == "1" && row["dirty"] in setOf("0", "1"))
    // dirty and deleted are forced to "0" so that the captured frame shows the row's live state
    // and not its pending deletion.
    return DavDeviceCalendarNativeBaseline.capture(
        inventory,
        DavDeviceCalendarRow.of(row.values + mapOf("dirty" to "0", "deleted" to "0"))
    ).encode()
}

/**
 * Excludes every locally deleted occurrence from the master's text, then checks that projecting
 * the edited text drops exactly those occurrences.
 */
internal fun prepareDavCalendarOccurrenceRemovals(
    review: DavDeviceCalendarLocalReview,
    inventory: DavDeviceCalendarInventory,
    before: CalendarOriginalDocument,
    participants: Set<String>
): DavCalendarOccurrenceRemovals {
    val deleted = review.events.filter { it.deleted }
    // When nothing is deleted, the original document comes back untouched and there are no
    // removals or expected dates.
    if (deleted.isEmpty()) {
        return DavCalendarOccurrenceRemovals(before, emptyMap(), emptySet())
    }
    // single throws if the review holds no master or more than one, and a deleted master is not
    // handled here.
    val master = review.events.single { it.baseline.event["original_id"].isNullOrEmpty() }
    if (master.deleted) {
        throw DavDeviceCalendarOriginalUpdateUnsupported("deletion")
    }
    val projectedByKey = projectDavDeviceCalendarDocument(before, participants).associateBy { it.entityKey }
    // The master projection is the only one without an original start, and its component is used
    // to find the matching parsed event model.
    val projectedMaster = projectedByKey.values.single { it.originalStart == null }
    val masterModel = readEvents(before).zip(before.components)
        .single { it.second == projectedMaster.originalComponent }.first
    // text collects one exclusion per deleted occurrence, each applied on top of the one before.
    var text = before.text
    val removals = linkedMapOf<String, DavCalendarOccurrenceRemoval>()
    val expected = LinkedHashSet<String>()
    deleted.forEach { event ->
        val projected = projectedByKey.getValue(event.mapping.entityKey)
        // A deleted event whose projection has no original start would be the master itself, so it
        // is refused.
        if (projected.originalStart == null) {
            throw DavDeviceCalendarOriginalUpdateUnsupported("deletion")
        }
        val identifier = davCalendarOriginalOccurrenceId(projected)
        // The master model gets the occurrence's recurrence id so that the exclusion names this
        // single instance.
        text = excludeCalendarOriginalOccurrence(
            text,
            projectedMaster.originalComponent,
            masterModel.copy(recurrenceId = identifier),
            before.reference.interpretationTimeZone
        )
        val current = event.current
        // A row with no current state still has child rows (attendees, reminders or extended
        // properties) that point at its provider id, so the deletion is refused.
        if (current == null && (inventory.attendees + inventory.reminders + inventory.extendedProperties)
                .any { it["event_id"] == event.mapping.providerId }) {
            throw DavDeviceCalendarOriginalUpdateUnsupported("deletion")
        }
        // A frame is kept only when the deleted row still exists on the device, otherwise it is
        // null.
        val frame = current?.let { davCalendarOccurrenceRemovalFrame(inventory, it) }
        // Calling encode here makes an encoding failure surface before any result is returned, and
        // its output is discarded.
        removals[event.mapping.entityKey] = DavCalendarOccurrenceRemoval(event.mapping, frame).also { it.encode() }
        // The normalized dates are split on commas so that each date lands in expected as its own
        // entry.
        expected += normalizeDavCalendarCreationDates(
            identifier,
            projectedMaster.values["allDay"] == "1",
            projectedMaster.values["eventTimezone"].orEmpty()
        ).split(',')
    }
    // The document is rebuilt with freshly inspected components, because the text no longer
    // matches the components of before.
    val edited = CalendarOriginalDocument(
        before.reference,
        text,
        inspectCalendarOriginal(text, before.reference.interpretationTimeZone)
    )
    val rebuilt = projectDavDeviceCalendarDocument(edited, participants).map { it.entityKey }.toSet()
    // Projected keys {M, A, B} with A removed must rebuild to exactly {M, B}, and a key that goes
    // missing or appears unexpectedly aborts the whole deletion.
    if (rebuilt != projectedByKey.keys - removals.keys) {
        throw DavDeviceCalendarOriginalUpdateUnsupported("deletion")
    }
    return DavCalendarOccurrenceRemovals(edited, removals, expected)
}

/**
 * Derives the entity key for a native exception row of master, and throws "unmapped" unless every
 * identity and sync condition holds.
 */
internal fun davCalendarNativeOccurrenceKey(
    master: DavDeviceCalendarRow,
    row: DavDeviceCalendarRow
): String {
    val originalStart = row["originalInstanceTime"]?.toLongOrNull() ?: nativeOccurrenceKeyUnsupported()
    val uid = master["uid2445"]?.takeIf { it.isNotEmpty() } ?: nativeOccurrenceKeyUnsupported()
    // The row has to be clean of server sync state, point at this master by id and calendar, agree
    // with the master's uid and sync id when it sets them, and share the master's all-day flag.
    val exception = master["original_id"].isNullOrEmpty() &&
        master["allDay"] in setOf("0", "1") &&
        row["calendar_id"] == master["calendar_id"] &&
        row["original_id"] == master.id.toString() &&
        row["deleted"] == "0" &&
        row["lastSynced"] == "0" &&
        row["dirty"] in setOf("0", "1") &&
        row["_sync_id"].isNullOrEmpty() &&
        (1..10).all { row["sync_data$it"].isNullOrEmpty() } &&
        (row["original_sync_id"].isNullOrEmpty() || row["original_sync_id"] == master["_sync_id"]) &&
        (row["uid2445"].isNullOrEmpty() || row["uid2445"] == uid) &&
        row["originalAllDay"] == master["allDay"]
    if (!exception) nativeOccurrenceKeyUnsupported()
    // The key is built from the master's uid, the row's originalAllDay flag and the original
    // instance time.
    return davCalendarOccurrenceEntityKey(uid, row["originalAllDay"] == "1", originalStart)
}

/**
 * Checks the additions in a schema-2 push payload against the binding and returns each added key
 * mapped to its decoded device row.
 */
internal fun davCalendarPushOccurrenceRows(
    binding: DavDeviceBinding,
    payload: DavDeviceCalendarPushPayload
): Map<String, DavDeviceCalendarRow> {
    // A payload without additions yields an empty map before any other requirement is checked.
    if (payload.nativeAdditions.isEmpty()) return emptyMap()
    require(payload.keepRequestId.isEmpty() && payload.schemaVersion == 2)
    val mappings = binding.mappings.filter { it.resourceId == payload.resourceId }
    // Frames must cover exactly the resource's mapped keys that are not being removed, plus the
    // new additions.
    require(payload.nativeFrames.keys == (mappings.map { it.entityKey }.toSet() - payload.nativeRemovals.keys) + payload.nativeAdditions)
    // An addition may reuse a mapped key only when that mapping is also being removed in the same
    // payload.
    require(payload.nativeAdditions.all { key ->
        mappings.none { it.entityKey == key && !payload.nativeRemovals.containsKey(key) }
    })
    // The master mapping is the one whose stored baseline has no original_id, and its frame in the
    // payload supplies the master row for the key checks.
    val master = mappings.single {
        DavDeviceCalendarNativeBaseline.decode(it.baselineProjection).event["original_id"].isNullOrEmpty()
    }
    val masterRow = DavDeviceCalendarNativeBaseline.decode(payload.nativeFrames.getValue(master.entityKey)).event
    // Each added row has to re-derive its own key, and afterwards the row ids must be distinct and
    // unknown to every mapping in the binding, not only those of this resource.
    return payload.nativeAdditions.associateWith { key ->
        val row = DavDeviceCalendarNativeBaseline.decode(payload.nativeFrames.getValue(key)).event
        require(davCalendarNativeOccurrenceKey(masterRow, row) == key)
        row
    }.also { additions ->
        require(additions.values.map { it.id }.toSet().size == additions.size &&
            additions.values.none { row -> binding.mappings.any { it.providerId == row.id.toString() } })
    }
}

/**
 * Nothing is returned, so the elvis expressions above can use this call in place of a value.
 */
private fun nativeOccurrenceKeyUnsupported(): Nothing =
    throw DavDeviceCalendarOriginalUpdateUnsupported("unmapped")

/**
 * Materializes each unmapped native exception row as an occurrence of the master, and collects
 * normalized rows, changed fields, reminder edits and participation edits per entity key.
 */
internal fun prepareDavCalendarOccurrenceAdditions(
    binding: DavDeviceBinding,
    review: DavDeviceCalendarLocalReview,
    inventory: DavDeviceCalendarInventory,
    before: CalendarOriginalDocument,
    participants: Set<String>,
    allowRestoration: Boolean = false,
    masterRevisionAdvanced: Boolean = false,
    candidateRows: List<DavDeviceCalendarRow> = review.unmappedRows,
    masterOverride: DavDeviceCalendarRow? = null
): DavCalendarOccurrenceAdditions {
    if (candidateRows.isEmpty()) return DavCalendarOccurrenceAdditions(before, emptyMap(), emptyMap(), emptyMap())
    // singleOrNull refuses both a missing master and more than one master.
    val masterEvent = review.events.singleOrNull { it.baseline.event["original_id"].isNullOrEmpty() }
        ?: throw DavDeviceCalendarOriginalUpdateUnsupported("unmapped")
    // An override row takes the place of the master's current state, but a deleted master is
    // refused either way.
    val currentMaster = (masterOverride ?: masterEvent.current)
        ?.takeUnless { masterEvent.deleted }
        ?: throw DavDeviceCalendarOriginalUpdateUnsupported("unmapped")
    val projected = projectDavDeviceCalendarDocument(before, participants)
    val master = projected.single { it.originalStart == null }
    val setup = davCalendarConfiguredSetup(binding, inventory.calendar)
    val owner = setup.owner(binding)
    var edited = before.text
    var masterChanged = masterRevisionAdvanced
    val rowsByKey = linkedMapOf<String, DavDeviceCalendarRow>()
    val fieldsByKey = linkedMapOf<String, MutableSet<String>>()
    val remindersByKey = linkedMapOf<String, DavCalendarReminderEdit>()
    val participationsByKey = linkedMapOf<String, DavCalendarParticipationEdit>()
    // Known original starts are collected so that a candidate that duplicates an existing
    // occurrence, or an earlier candidate, is refused.
    val starts = projected.mapNotNull { it.originalStart }.toMutableSet()
    // Sorting by id keeps the order of edits and of the result maps deterministic.
    candidateRows.sortedBy { it.id }.forEach { row ->
        val originalStart = row["originalInstanceTime"]?.toLongOrNull()
            ?: throw DavDeviceCalendarOriginalUpdateUnsupported("unmapped")
        val key = davCalendarNativeOccurrenceKey(currentMaster, row)
        if (master.originalComponent.uid != masterEvent.baseline.event["uid2445"] || !starts.add(originalStart)) {
            throw DavDeviceCalendarOriginalUpdateUnsupported("unmapped")
        }
        val valueProjection = DavDeviceProjectedCalendarEvent(
            master.originalComponent,
            originalStart,
            mapOf("originalAllDay" to row["originalAllDay"].orEmpty()),
            emptyList(),
            emptyList()
        )
        // The document is re-inspected from the current edited text so that the model reflects the
        // edits made for earlier rows.
        val document = occurrenceAdditionsDocument(before, edited)
        val model = readEvents(document).zip(document.components)
            .single { it.second == master.originalComponent }.first
        edited = try {
            val occurrence = model.copy(recurrenceId = davCalendarOriginalOccurrenceId(valueProjection))
            // Restoration can undo an exclusion of this occurrence, and it only counts when it
            // actually changes the text.
            if (allowRestoration) {
                val restored = restoreCalendarOriginalOccurrence(
                    edited, master.originalComponent, occurrence,
                    before.reference.interpretationTimeZone
                )
                if (restored != edited) {
                    edited = restored
                    // The first restoration revises the master by bumping its sequence.
                    if (!masterChanged) {
                        // The sequence is bumped at most once per call and not at all when
                        // masterRevisionAdvanced is set: a sequence of 3 becomes 4 even if three
                        // occurrences are restored, while Int.MAX_VALUE is refused.
                        if (model.sequence == Int.MAX_VALUE) {
                            throw DavDeviceCalendarOriginalUpdateUnsupported("sequence")
                        }
                        val restoredDocument = occurrenceAdditionsDocument(before, edited)
                        val restoredModel = readEvents(restoredDocument).zip(restoredDocument.components)
                            .single { it.second == master.originalComponent }.first
                        edited = editCalendarOriginalComponent(
                            edited, master.originalComponent,
                            restoredModel.copy(sequence = model.sequence + 1),
                            before.reference.interpretationTimeZone, null,
                        )
                        masterChanged = true
                    }
                }
            }
            // The materialize step runs whether or not restoration happened, and its
            // IllegalArgumentException is reported as "membership".
            materializeCalendarOriginalOccurrence(
                edited, master.originalComponent, occurrence,
                before.reference.interpretationTimeZone
            )
        } catch (e: IllegalArgumentException) {
            throw DavDeviceCalendarOriginalUpdateUnsupported("membership")
        }
        // The projection of the edited document at this original start is the target that the
        // device row is compared against.
        val expectedProjection = projectDavDeviceCalendarDocument(occurrenceAdditionsDocument(before, edited), participants)
            .single { it.originalStart == originalStart }
        // The row is captured as clean so that its child rows and values can be compared as they
        // would be after a sync.
        val clean = DavDeviceCalendarNativeBaseline.capture(
            inventory,
            DavDeviceCalendarRow.of(row.values + ("dirty" to "0"))
        )
        val projectedCurrent = davCalendarProjectedNativeChildren(
            clean.attendees,
            davCalendarProjectedAttendeeFields
        )
        val currentIdentity = clean.attendees.any {
            !it["attendeeIdentity"].isNullOrEmpty() || !it["attendeeIdNamespace"].isNullOrEmpty()
        }
        // Attendees that carry identity fields, or rows with extended properties, cannot be
        // expressed in the occurrence.
        if (currentIdentity || clean.properties.isNotEmpty()) {
            throw DavDeviceCalendarOriginalUpdateUnsupported("children")
        }
        // A participation edit is needed only when the attendees or selfAttendeeStatus differ from
        // the projection, and an edit that cannot be prepared is refused.
        val selectedParticipation = if (projectedCurrent == encodeDavCalendarChildren(
                davCalendarNativeAttendees(expectedProjection, owner)
            ) && row["selfAttendeeStatus"] == expectedProjection.values["selfAttendeeStatus"]
        ) null else prepareDavCalendarOccurrenceParticipationEdit(
            currentMaster,
            expectedProjection,
            row,
            clean.attendees,
            owner,
            participants
        ) ?: throw DavDeviceCalendarOriginalUpdateUnsupported("children")
        val expectedValues = davCalendarNativeValues(expectedProjection, owner)
        // Projected fields take their values from the clean capture, and every other field keeps
        // the row's raw value.
        val normalizedValues = row.values.toMutableMap()
        expectedValues.keys.forEach { field ->
            normalizedValues[field] = davCalendarCreationNativeValue(field, clean)
        }
        // hasAlarm is derived from whether the captured reminders exist, not from the row's own
        // flag.
        normalizedValues["hasAlarm"] = if (clean.reminders.isEmpty()) "0" else "1"
        if (normalizedValues["uid2445"].isNullOrEmpty()) {
            normalizedValues["uid2445"] = expectedValues["uid2445"]
        }
        val changedFields = linkedSetOf<String>()
        // A field counts as changed when its normalized value is not equivalent to the projected
        // one.
        expectedValues.keys.forEach { field ->
            if (!davCalendarNativeValueEquivalent(field, normalizedValues[field], expectedValues[field])) {
                changedFields += field
            }
        }
        val nativeKey = expectedProjection.entityKey
        require(nativeKey == key)
        selectedParticipation?.let {
            participationsByKey[nativeKey] = it
            changedFields += davCalendarEditableParticipationFields
        }
        // Assign reminder ids that no inventory reminder uses yet.
        var nextReminderId = 1L
        // With inventory reminder ids {1, 2, 4}, three desired reminders get ids 3, 5 and 6, all
        // tied to this row's id.
        val reservedReminderIds = inventory.reminders.mapTo(HashSet()) { it.id }
        val desiredReminders = expectedProjection.reminders.map { values ->
            while (nextReminderId in reservedReminderIds) nextReminderId += 1
            val reminder = DavDeviceCalendarRow.of(values + mapOf(
                "_id" to nextReminderId.toString(),
                "event_id" to row.id.toString()
            ))
            reservedReminderIds += nextReminderId
            nextReminderId += 1
            reminder
        }
        // Reminder changes mark the reminder fields as edited.
        val reminderEdit = prepareDavCalendarReminderEdit(desiredReminders, clean.reminders)
        if (reminderEdit.changes.isNotEmpty()) {
            remindersByKey[nativeKey] = reminderEdit
            changedFields += davCalendarEditableReminderFields
        }
        // A changed field that falls outside every editable set cannot be written back, so the row
        // is refused.
        if (changedFields.any {
                it !in davCalendarEditableNativeFields &&
                    it !in davCalendarEditableReminderFields &&
                    it !in davCalendarEditableParticipationFields
            }) {
            throw DavDeviceCalendarOriginalUpdateUnsupported("native_field")
        }
        // Each field outside the projection and the identity and sync flags must equal the master
        // baseline's value, since the occurrence inherits it from the master.
        val nonNativeValuesUnchanged = row.values.all { (field, value) ->
            field in expectedValues ||
                field in davCalendarNativeIdentityFields + setOf("dirty", "deleted", "lastSynced") ||
                value == masterEvent.baseline.event[field]
        }
        if (!nonNativeValuesUnchanged) {
            throw DavDeviceCalendarOriginalUpdateUnsupported("native_field")
        }
        rowsByKey[nativeKey] = DavDeviceCalendarRow.of(normalizedValues)
        fieldsByKey[nativeKey] = changedFields
    }
    // The returned document is inspected from the final text, which holds every restoration and
    // materialization.
    return DavCalendarOccurrenceAdditions(
        occurrenceAdditionsDocument(before, edited),
        rowsByKey,
        fieldsByKey,
        remindersByKey,
        participationsByKey
    )
}

/**
 * Pairs edited text with the original reference and with components inspected in the same
 * interpretation time zone.
 */
private fun occurrenceAdditionsDocument(
    before: CalendarOriginalDocument,
    text: String
) = CalendarOriginalDocument(
    before.reference,
    text,
    inspectCalendarOriginal(text, before.reference.interpretationTimeZone)
)
