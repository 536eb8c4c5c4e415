/*
 * Turns local edits on one device calendar resource into new text for its stored original
 * document, or into a DavDeviceCalendarOriginalUpdateUnsupported exception naming the reason when
 * an edit cannot be written back faithfully. prepareDavDeviceCalendarOriginalUpdate reviews the
 * local rows and drops values equivalent to the baseline. It turns reminder and participation
 * changes into edits, applies occurrence removals and additions, and then calls
 * patchDavCalendarOriginal. patchDavCalendarOriginalNow rewrites components one at a time in a
 * shared text variable, splitting derived occurrences into their own components first. It then
 * re-projects the result and rejects it unless every native value, attendee and reminder matches
 * what was expected.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Only these native fields, plus the reminder and participation sets, may change; any other
 * changed field stops both the preparation and the patch with "native_field".
 */
internal val davCalendarEditableNativeFields = setOf(
    "title", "description", "eventLocation", "dtstart", "dtend", "duration", "allDay",
    "eventTimezone", "eventEndTimezone", "rrule", "availability", "eventStatus",
)
internal val davCalendarNativeDateFields = setOf("rdate", "exdate")

// Fields a derived occurrence takes over from the master when it had the master's value.
private val inheritedFields = setOf(
    "title", "description", "eventLocation", "availability", "selfAttendeeStatus",
)

/**
 * Once a participation edit is prepared, both fields are added to the entity's field set; the
 * patch then requires participation edits for exactly the entities holding either field.
 */
internal val davCalendarEditableParticipationFields = setOf("selfAttendeeStatus", "attendees")

/**
 * Floors to a whole second and then range-checks the result, so 1_700_000_000_123 becomes
 * 1_700_000_000_000, while 999 floors to 0 and fails the require with IllegalArgumentException.
 */
internal fun davCalendarEditRevisionMillis(
    epochMillis: Long = currentMorgaEpochMillis(),
): Long = (epochMillis / 1_000 * 1_000).also { require(it in 1_000L..253_402_300_799_000L) }

/**
 * True only when the received text keeps the proposed content and its native projection equals the
 * proposed one. The received text is wrapped with the proposed reference so both sides are
 * projected in the same time zone and for the same participants.
 */
internal fun davCalendarOriginalReadbackMatches(
    proposed: CalendarOriginalDocument,
    received: String,
    participants: Set<String>,
): Boolean {
    if (!davCalendarOriginalContentPreserved(proposed.text, received)) return false
    originalUtf8(received)
    val target = CalendarOriginalDocument(
        proposed.reference,
        received,
        inspectCalendarOriginal(received, proposed.reference.interpretationTimeZone),
    )
    return davCalendarSameNativeProjection(
        projectDavDeviceCalendarDocument(proposed, participants),
        projectDavDeviceCalendarDocument(target, participants),
    )
}

/**
 * Applies the named fields from the row's value map; the other fields of the event come from the
 * event itself.
 */
internal fun applyDavCalendarNativeFields(
    event: CalendarEvent,
    row: DavDeviceCalendarRow,
    fields: Set<String>,
    context: String,
): CalendarEvent = applyDavCalendarNativeValues(event, row.values, fields, context)

/**
 * Returns null when the review has nothing to push or when every change proves equivalent. The
 * work runs on the default dispatcher because it reads, patches and re-projects whole documents.
 */
internal suspend fun prepareDavDeviceCalendarOriginalUpdate(
    binding: DavDeviceBinding,
    resourceId: String,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
    revisionEpochMillis: Long? = null,
): DavDeviceCalendarOriginalUpdate? = withContext(Dispatchers.Default) {
    // Returns Nothing, so a call can sit on the right of an elvis operator as well as stand alone.
    fun unsupported(reason: String, fields: Set<String> = emptySet()): Nothing =
        throw DavDeviceCalendarOriginalUpdateUnsupported(reason, fields)
    // Runs the block at the fixed edit time when one was given.
    fun <T> withCreatedEditTime(block: () -> T): T =
        if (revisionEpochMillis == null) block()
        else withDavCalendarOriginalEditTime(revisionEpochMillis, block)
    // Normalizes a comma-separated exclusion value using the master's allDay and eventTimezone
    // values and returns its entries as a set. A null or empty value gives an empty set. The
    // master key must be present in rows, or getValue throws.
    fun exclusions(
        rows: Map<String, DavDeviceCalendarRow>,
        masterKey: String,
        value: String?,
    ): Set<String> {
        if (value.isNullOrEmpty()) return emptySet()
        return normalizeDavCalendarCreationDates(
            value,
            rows.getValue(masterKey)["allDay"] == "1",
            rows.getValue(masterKey)["eventTimezone"].orEmpty(),
        ).split(',').toSet()
    }
    val review = reviewDavDeviceCalendarLocalResource(binding, resourceId, inventory, originals)
    if (!review.hasChanges) return@withContext null
    if (!review.directionAllowsPush) {
        unsupported("direction")
    }
    // Deleted events carry no current row; they count only towards the membership change below.
    val changedEvents = review.events.filterNot { it.deleted }
    // A field counts as changed only when baseline and current values are not equivalent. The sets
    // are mutable because the reminder and participation steps add fields later.
    val changedFields = changedEvents.associate { event ->
        event.mapping.entityKey to event.changedFields.filterTo(mutableSetOf()) { field ->
            !davCalendarNativeValueEquivalent(
                field,
                event.baseline.event[field],
                event.current!![field],
            )
        }
    }.toMutableMap()
    // The master is the one event whose baseline has no original_id; single throws if there are
    // none or several.
    val masterReview = review.events.single { it.baseline.event["original_id"].isNullOrEmpty() }
    val masterKey = masterReview.mapping.entityKey
    if (masterReview.deleted) unsupported("deletion")
    // Membership changes when unmapped local rows exist or when any reviewed event was deleted.
    val membershipChanged = review.unmappedRows.isNotEmpty() ||
        changedEvents.size != review.events.size
    // When membership changed, a master exdate change is removed from the field set; the exclusion
    // check after the additions covers it instead.
    if (membershipChanged) changedFields.getValue(masterKey).remove("exdate")
    val reminderEdits = linkedMapOf<String, DavCalendarReminderEdit>()
    val participationEdits = linkedMapOf<String, DavCalendarParticipationEdit>()
    val source = requireNotNull(
        davCalendarConfirmedSource(
            binding,
            resourceId,
            review.original,
            review.expectedRemoteVersion,
        ),
    )
    val identity = loadDavCalendarConfirmedProjection(source, originals)
    val owner = davCalendarConfiguredSetup(binding, inventory.calendar).owner(binding)
    // Starts from each non-deleted event's current row; the reminder step may replace a row with
    // one that has a recomputed hasAlarm.
    val effectiveRows = changedEvents.associate {
        it.mapping.entityKey to checkNotNull(it.current)
    }.toMutableMap()
    changedEvents.forEach { event ->
        val key = event.mapping.entityKey
        val fields = changedFields.getValue(key)
        if (fields.any {
            it !in davCalendarEditableNativeFields &&
                it !in davCalendarEditableReminderFields &&
                it !in davCalendarEditableParticipationFields
        }) {
            unsupported("native_field")
        }
        // Child property changes other than attendees and reminders are never written back.
        if (event.propertiesChanged) unsupported("children")
        // A failure to build the edit stops the update with "children".
        if (event.attendeesChanged || "selfAttendeeStatus" in fields) {
            val participation = prepareDavCalendarParticipationEdit(
                event.baseline,
                effectiveRows.getValue(key),
                inventory.attendees.filter { it["event_id"] == event.mapping.providerId },
                owner,
                identity.participantAddresses,
            ) ?: unsupported("children")
            participationEdits[key] = participation
            fields += davCalendarEditableParticipationFields
        }
        // An edit that yields no changes stops the update with "reminder_identity". hasAlarm is
        // then derived from whether any reminder rows remain: an empty list gives "0".
        if (event.remindersChanged) {
            val reminders = inventory.reminders
                .filter { it["event_id"] == event.mapping.providerId }
            val edit = prepareDavCalendarReminderEdit(event.baseline.reminders, reminders)
            if (edit.changes.isEmpty()) unsupported("reminder_identity")
            reminderEdits[key] = edit
            fields += davCalendarEditableReminderFields
            effectiveRows[key] = DavDeviceCalendarRow.of(
                effectiveRows.getValue(key).values +
                    ("hasAlarm" to if (reminders.isEmpty()) "0" else "1"),
            )
        } else if ("hasAlarm" in fields) {
            unsupported("reminder_flag")
        }
    }
    // Only checked after the loop, because the reminder and participation steps add fields to the
    // sets.
    if (changedFields.values.all(MutableSet<String>::isEmpty) && !membershipChanged) {
        return@withContext null
    }
    val original = originals.load(review.original)
    val removedOccurrences = withCreatedEditTime {
        prepareDavCalendarOccurrenceRemovals(
            review,
            inventory,
            original,
            identity.participantAddresses,
        )
    }
    // True when membership changed and there are either field edits or removed occurrences. In
    // that case field edits are patched first, and the additions are prepared against the patched
    // text.
    val linkedOccurrences = membershipChanged &&
        (changedFields.values.any(MutableSet<String>::isNotEmpty) ||
            removedOccurrences.members.isNotEmpty())
    // The master is passed as a revision entity only when occurrences were removed, so its
    // component is rewritten even without field changes.
    val singleEditBase = if (!linkedOccurrences) {
        removedOccurrences.document
    } else {
        val text = patchDavCalendarOriginal(
            removedOccurrences.document,
            identity.participantAddresses,
            effectiveRows,
            changedFields,
            revisionEpochMillis,
            reminderEdits,
            if (removedOccurrences.members.isEmpty()) emptySet() else setOf(masterKey),
            participationEdits,
        )
        CalendarOriginalDocument(
            original.reference,
            text,
            inspectCalendarOriginal(text, original.reference.interpretationTimeZone),
        )
    }
    // Compares the master's sequence before and after the first patch and passes whether it
    // changed to the additions step.
    val addition = withCreatedEditTime {
        val master = readEvents(singleEditBase).single { it.recurrenceId.isNullOrEmpty() }
        val originalMaster = readEvents(original).single { it.recurrenceId.isNullOrEmpty() }
        prepareDavCalendarOccurrenceAdditions(
            binding,
            review,
            inventory,
            singleEditBase,
            identity.participantAddresses,
            true,
            master.sequence != originalMaster.sequence,
        )
    }

    val finalDocument = addition.document
    // The master is the projected event without an originalStart.
    val finalProjection =
        projectDavDeviceCalendarDocument(finalDocument, identity.participantAddresses)
            .single { it.originalStart == null }
    // The final exclusions must equal the device's exclusions, minus those the additions restored,
    // plus the removal dates that reach the final document. For example, base {A,B} and final
    // {A,C} give restored {B}. Device {A,B,C} then gives proposed {A,C}, and removal dates {C}
    // intersect final as {C}. The union is {A,C}, which matches.
    if (membershipChanged) {
        val finalExclusions = exclusions(
            effectiveRows,
            masterKey,
            finalProjection.values["exdate"],
        )
        val previousProjection =
            projectDavDeviceCalendarDocument(singleEditBase, identity.participantAddresses)
                .single { it.originalStart == null }
        val restoredExclusions = exclusions(
            effectiveRows,
            masterKey,
            previousProjection.values["exdate"],
        ) - finalExclusions
        val proposedExclusions = exclusions(
            effectiveRows,
            masterKey,
            effectiveRows.getValue(masterKey)["exdate"],
        ) - restoredExclusions
        if (proposedExclusions + removedOccurrences.exclusionDates.intersect(finalExclusions) !=
            finalExclusions
        ) {
            unsupported("membership")
        }
    }
    // Added occurrences contribute their own rows, fields and reminders to the totals reported in
    // the result.
    effectiveRows += addition.rows
    changedFields += addition.fields.mapValues { it.value.toMutableSet() }
    reminderEdits += addition.reminders

    // When the occurrences are linked, the first patch already applied the existing entities'
    // edits, so only added rows keep their fields here. This keeps those edits from being applied
    // twice.
    val additionChangedFields = changedFields.mapValues { (key, value) ->
        if (linkedOccurrences && key !in addition.rows) emptySet() else value
    }
    // Participation and reminder edits that were already applied in the first patch are likewise
    // left out when the occurrences are linked.
    val documentText = patchDavCalendarOriginal(
        finalDocument,
        identity.participantAddresses,
        effectiveRows,
        additionChangedFields,
        revisionEpochMillis,
        if (linkedOccurrences) addition.reminders else reminderEdits,
        participationEdits = (
            if (linkedOccurrences) emptyMap<String, DavCalendarParticipationEdit>()
            else participationEdits
            ) + addition.participationEdits,
    )
    // Frames are captured only when reminders, participation, added rows or removed occurrences
    // touch child rows or membership.
    val mappedFrames = when {
        reminderEdits.isNotEmpty() || participationEdits.isNotEmpty() ||
            addition.rows.isNotEmpty() || removedOccurrences.members.isNotEmpty() -> {
            captureDavCalendarMappedFrames(
                binding,
                resourceId,
                inventory,
                addition.rows,
                removedOccurrences.members.keys,
            )
        }
        else -> emptyMap()
    }
    // The reported changed fields include the fields of added occurrences, even where the second
    // patch skipped them.
    DavDeviceCalendarOriginalUpdate(
        review.source,
        review.bindingId,
        review.generation,
        review.resourceId,
        review.original,
        review.expectedRemoteVersion,
        review.providerInventoryVersion,
        documentText,
        changedFields.mapValues { it.value.toSet() },
        mappedFrames,
        removedOccurrences.members,
        participationEdits + addition.participationEdits,
    )
}

/**
 * With a revision time, the patch runs inside withDavCalendarOriginalEditTime so that every edit
 * uses that fixed time; without one it runs directly.
 */
internal fun patchDavCalendarOriginal(
    before: CalendarOriginalDocument,
    participantAddresses: Set<String>,
    rows: Map<String, DavDeviceCalendarRow>,
    fieldsByEntity: Map<String, Set<String>>,
    revisionEpochMillis: Long? = null,
    reminderEdits: Map<String, DavCalendarReminderEdit> = emptyMap(),
    revisionEntities: Set<String> = emptySet(),
    participationEdits: Map<String, DavCalendarParticipationEdit> = emptyMap(),
): String =
    if (revisionEpochMillis == null) {
        patchDavCalendarOriginalNow(
            before,
            participantAddresses,
            rows,
            fieldsByEntity,
            reminderEdits,
            revisionEntities,
            participationEdits,
        )
    } else {
        withDavCalendarOriginalEditTime(revisionEpochMillis) {
            patchDavCalendarOriginalNow(
                before,
                participantAddresses,
                rows,
                fieldsByEntity,
                reminderEdits,
                revisionEntities,
                participationEdits,
            )
        }
    }

/**
 * Preconditions: rows name only projected entities; fieldsByEntity names exactly the projected
 * entities; every non-empty field set has a row; revision entities exist; and reminder and
 * participation edit keys match their field sets. A failed require throws IllegalArgumentException
 * rather than the unsupported exception.
 */
private fun patchDavCalendarOriginalNow(
    before: CalendarOriginalDocument,
    participantAddresses: Set<String>,
    rows: Map<String, DavDeviceCalendarRow>,
    fieldsByEntity: Map<String, Set<String>>,
    reminderEdits: Map<String, DavCalendarReminderEdit>,
    revisionEntities: Set<String>,
    participationEdits: Map<String, DavCalendarParticipationEdit>,
): String {
    fun unsupported(reason: String, fields: Set<String> = emptySet()): Nothing =
        throw DavDeviceCalendarOriginalUpdateUnsupported(reason, fields)
    val sourceProjection = projectDavDeviceCalendarDocument(before, participantAddresses)
        .associateBy { it.entityKey }
    require(
        effectiveRowsKnown(rows, sourceProjection) &&
            fieldsByEntity.keys == sourceProjection.keys,
    )
    require(
        fieldsByEntity.filterValues(Set<String>::isNotEmpty).keys
            .all(rows::containsKey),
    )
    require(revisionEntities.all(sourceProjection::containsKey))
    if (fieldsByEntity.values.any { fields ->
        fields.any {
            it !in davCalendarEditableNativeFields &&
                it !in davCalendarEditableReminderFields &&
                it !in davCalendarEditableParticipationFields
        }
    }) {
        unsupported("native_field")
    }
    require(
        participationEdits.keys ==
            fieldsByEntity.filterValues { value ->
                value.any(davCalendarEditableParticipationFields::contains)
            }.keys,
    )
    require(reminderEdits.keys == fieldsByEntity.filterValues { "reminders" in it }.keys)
    // Exactly one projected event must lack an originalStart; single throws otherwise.
    val master = sourceProjection.values.single { it.originalStart == null }
    val masterFields = fieldsByEntity.getValue(master.entityKey)

    // Expected values start from each event's projection. A derived event takes the master's new
    // value for an edited inherited field only when it held the master's old value. For example, a
    // master title edited from "A" to "B" turns an occurrence titled "A" into "B", while an
    // occurrence titled "C" stays "C". The event's own edited fields then come from its row, with
    // null text fields read as empty.
    val expectedValues = sourceProjection.mapValues { (key, event) ->
        val row = rows[key]
        val values: MutableMap<String, String?> = event.values.toMutableMap()
        if (event.derived) {
            (masterFields intersect inheritedFields).forEach {
                if (event.values[it] == master.values[it]) {
                    values[it] = rows.getValue(master.entityKey)[it].orEmpty()
                }
            }
        }
        (fieldsByEntity.getValue(key) - setOf("reminders", "attendees")).forEach {
            values[it] = when (it) {
                "title", "description", "eventLocation" -> checkNotNull(row)[it].orEmpty()
                else -> checkNotNull(row)[it]
            }
        }
        values
    }
    // Every local edit below rewrites this text in turn, so each lookup re-inspects it before
    // finding a component.
    var text = before.text
    val context = before.reference.interpretationTimeZone
    // Caches split occurrences so each derived event is materialized at most once.
    val splitComponents = linkedMapOf<String, CalendarOriginalComponent>()
    // Derived events edited in the master reminder pass; the main loop skips their field edit.
    val reminderMaterializedDerived = mutableSetOf<String>()

    // Pairs the read events with the components by position to find the occurrence's source event.
    // It writes a standalone copy with an occurrence id and returns the one component that was not
    // in the previous document.
    fun materialize(event: DavDeviceProjectedCalendarEvent): CalendarOriginalComponent =
        splitComponents.getOrPut(event.entityKey) {
            val current = currentDocument(text, before, context)
            val sourceEvent = readEvents(current)
                .zip(current.components)
                .single { (_, component) -> component == event.originalComponent }
                .first
            text = materializeCalendarOriginalOccurrence(
                text,
                event.originalComponent,
                sourceEvent.copy(recurrenceId = davCalendarOriginalOccurrenceId(event)),
                context,
            )
            val updated = inspectCalendarOriginal(text, context)
            updated.single { it !in current.components }
        }

    // The general edit skips eventStatus but adds availability when a status is requested. The
    // status edit runs both before and after the component rewrite. Every edit raises the sequence
    // by one, and Int.MAX_VALUE is rejected so that the increment cannot overflow.
    fun editFields(
        component: CalendarOriginalComponent,
        values: Map<String, String?>,
        fields: Set<String>,
    ) {
        val nativeFields = fields - davCalendarEditableParticipationFields
        val requestedStatus = when {
            "eventStatus" in fields -> values["eventStatus"]
                ?: unsupported("native_field")
            else -> null
        }
        if (requestedStatus != null) {
            text = editDavCalendarOriginalStatus(
                text,
                component,
                requestedStatus,
                context,
            )
        }
        val document = currentDocument(text, before, context)
        val current = readEvents(document).zip(document.components)
            .single { (_, existing) -> existing == component }.first
        if (current.sequence == Int.MAX_VALUE) unsupported("sequence")
        val edited = applyDavCalendarNativeValues(current, 
            values,
            nativeFields - "eventStatus" +
                if (requestedStatus == null) emptySet<String>() else setOf("availability"),
            context,
        ).copy(sequence = current.sequence + 1)
        text = editCalendarOriginalComponent(
            text,
            component,
            edited,
            context,
            null,
        )
        if (requestedStatus != null) {
            text = editDavCalendarOriginalStatus(
                text,
                component,
                requestedStatus,
                context,
            )
        }
    }

    // When the master's reminders change, every derived occurrence is split out and given its own
    // start, end and inherited values. An occurrence is not rewritten when only responses and
    // reminders changed on both it and the master.
    val masterEdit = reminderEdits[master.entityKey]
    if (masterEdit != null && masterEdit.changes.isNotEmpty()) {
        sourceProjection.values.filter { it.derived }.forEach { event ->
            val key = event.entityKey
            val component = materialize(event)
            val fields = fieldsByEntity.getValue(key) - davCalendarEditableReminderFields +
                (masterFields intersect inheritedFields) +
                setOf("dtstart", "dtend", "duration", "allDay")
            // Expected values take precedence over the row's values for keys present in both.
            val values = (rows[key]?.values ?: emptyMap<String, String?>()) +
                expectedValues.getValue(key)
            val responseOnly =
                (key in participationEdits || master.entityKey in participationEdits) &&
                    (fieldsByEntity.getValue(key) - davCalendarEditableReminderFields -
                        davCalendarEditableParticipationFields).isEmpty() &&
                    (masterFields - davCalendarEditableReminderFields -
                        davCalendarEditableParticipationFields).isEmpty()
            if (!responseOnly) editFields(component, values, fields)
            reminderMaterializedDerived += key
        }
    }

    // Sorting on derived puts false first, so the master is edited before any occurrence is split
    // from it.
    sourceProjection.keys.sortedBy { sourceProjection.getValue(it).derived }.forEach { key ->
        val fields = fieldsByEntity.getValue(key)
        val projected = sourceProjection.getValue(key)
        // A derived occurrence split in the reminder pass also receives the master's participation
        // answer.
        val participation = participationEdits[key]
            ?: participationEdits[master.entityKey].takeIf {
                projected.derived && key in reminderMaterializedDerived
            }
        if (fields.isEmpty() && key !in revisionEntities && participation == null) return@forEach
        val component =
            if (projected.derived) materialize(projected) else projected.originalComponent
        // Split occurrences always rewrite start, end, duration and allDay so the copy keeps its
        // own timing.
        val applicableFields = fields - davCalendarEditableReminderFields +
            if (projected.derived) setOf("dtstart", "dtend", "duration", "allDay") else emptySet()
        val organizerChanged = (key in revisionEntities) ||
            fields.minus(davCalendarEditableReminderFields +
                davCalendarEditableParticipationFields).isNotEmpty()
        // A field edit is skipped when only a response changed without an organizer-side change,
        // and for occurrences already rewritten in the reminder pass.
        if ((applicableFields.isNotEmpty() || key in revisionEntities) &&
            key !in reminderMaterializedDerived && (participation == null || organizerChanged)
        ) {
            val values = rows[key]?.values ?: expectedValues.getValue(key)
            editFields(component, values, applicableFields)
        }
        if (participation != null) {
            val document = currentDocument(text, before, context)
            val sourceEvent = readEvents(document).zip(document.components)
                .single { (_, existing) -> existing == component }.first
            // Reuses an attendee key that matches the participant ignoring case; two matching keys
            // (differing only in case) stop the patch, and no match adds the participant as given.
            val participantKey = sourceEvent.attendeeStatuses.keys.filter {
                it.equals(participation.participant, ignoreCase = true)
            }.let { keys ->
                if (keys.size > 1) unsupported("participation")
                keys.singleOrNull() ?: participation.participant
            }
            text = editCalendarOriginalParticipation(
                text,
                component,
                sourceEvent.copy(
                    attendeeStatuses = sourceEvent.attendeeStatuses +
                        (participantKey to participation.answer),
                ),
                participation.participant,
                context,
            )
        }
        reminderEdits[key]?.let {
            text = editDavCalendarOriginalReminders(text, component, it.changes, context)
        }
    }

    // Verification: re-project the patched text and compare it with the expected state; the split
    // components must not change the set of entity keys.
    val projectedAfterPatch = projectDavDeviceCalendarDocument(
        currentDocument(text, before, context),
        participantAddresses,
    ).associateBy { it.entityKey }
    if (projectedAfterPatch.keys != sourceProjection.keys) unsupported("membership")
    projectedAfterPatch.forEach { (key, actual) ->
        val expected = sourceProjection.getValue(key)
        val wanted = expectedValues.getValue(key)
        val changed = (actual.values.keys + wanted.keys)
            .filterTo(mutableSetOf()) { field ->
                !davCalendarNativeValueEquivalent(
                    field,
                    actual.values[field],
                    wanted[field],
                )
            }
        // Expected attendees are the projected ones, with the answering participant's status
        // replaced by the native status.
        val participation = participationEdits[key]
            ?: participationEdits[master.entityKey].takeIf { expected.derived }
        val projectedAttendees = if (participation == null) {
            expected.attendees
        } else {
            expected.attendees.map { attendee ->
                if (attendee["attendeeEmail"].equals(participation.participant, ignoreCase = true)) {
                    attendee + ("attendeeStatus" to participation.nativeStatus)
                } else {
                    attendee
                }
            }
        }
        if (actual.attendees != projectedAttendees) changed += "attendees"
        // Without a reminder edit, reminders must be unchanged; with one, the projected minutes
        // must equal the edit's minutes.
        val reminderEdit = reminderEdits[key]
        if (if (reminderEdit == null) {
            actual.reminders != expected.reminders
        } else {
            davCalendarProjectedReminderMinutes(actual.reminders) != reminderEdit.minutes
        }) changed += "reminders"
        // The exception carries the names of every field that failed to round-trip.
        if (changed.isNotEmpty()) unsupported("roundtrip", changed)
    }
    return text
}

/**
 * Rows may cover a subset of the projected entities but never name an unknown one.
 */
private fun effectiveRowsKnown(
    rows: Map<String, DavDeviceCalendarRow>,
    projected: Map<String, DavDeviceProjectedCalendarEvent>,
): Boolean = rows.keys.all(projected::containsKey)

/**
 * Rebuilds a document from the current text with the original reference, re-inspecting its
 * components in the given time zone.
 */
private fun currentDocument(
    text: String,
    original: CalendarOriginalDocument,
    timezone: String,
): CalendarOriginalDocument {
    originalUtf8(text)
    return CalendarOriginalDocument(
        original.reference,
        text,
        inspectCalendarOriginal(text, timezone),
    )
}
