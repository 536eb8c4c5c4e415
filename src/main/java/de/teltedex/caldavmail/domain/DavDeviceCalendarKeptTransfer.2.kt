/*
 * Turns a confirmed kept-changes request into a transfer by rewriting the calendar original text
 * so that locally edited units reach the server, and by computing the native row state each local
 * entity should end in. The recipe function rewrites the text in stages and re-parses it with
 * recipeDocument after each stage. The stages are: exclude removed occurrences, materialize
 * instances and retarget date sets when dates change, patch unit fields, and add new occurrences.
 * It then projects the final text again and throws if any outbound unit does not come back equal
 * to what was sent. The private helpers work out which units really differ, merge EXDATE lists,
 * and overlay one unit of a remote frame, including its attendee or reminder children, onto a
 * local frame.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Dispatchers.Default. The outgoing update is null when the rebuilt text equals the loaded
 * original, so the returned transfer then carries native targets but no document push.
 */
suspend fun prepareDavDeviceCalendarKeptTransfer(
    binding: DavDeviceBinding,
    requestId: String,
    inventory: DavDeviceCalendarInventory,
    resource: CalDavResource,
    reference: CalendarOriginalReference,
    originals: CalendarOriginalDocuments,
    revisionEpochMillis: Long? = null,
    schemaVersion: Int = 2,
): DavDeviceCalendarKeptTransfer = withContext(Dispatchers.Default) {
    // single throws unless exactly one kept request in the binding has this id.
    val request = binding.calendarKeeps.single { it.id == requestId }
    // A request that is confirmed but whose snapshot names a different resource href is rejected
    // with the same "confirmation_pending" code as an unconfirmed one.
    if (request.state != DavDeviceOperationState.CONFIRMED || request.snapshot.resourceId != resource.href) {
        throw DavDeviceCalendarKeptChangesUnavailable("confirmation_pending")
    }
    // The checkpoint is rebuilt from the request snapshot, and its plan supplies the provider id
    // map and the native and remote unit sets that drive the recipe.
    val checkpoint = DavDeviceCalendarKeptCheckpoint.restore(request.snapshot, binding, inventory, originals, schemaVersion)
    val plan = checkpoint.plan(binding, inventory, resource, reference, originals, binding.direction, schemaVersion)
    if (plan.action == DavDeviceCalendarKeptAction.CONFLICT) throw DavDeviceCalendarKeptChangesUnavailable("conflict")
    // The loaded original is both the base text for the recipe and the text compared at the end to
    // decide whether an update is needed.
    val before = originals.load(reference)
    // Projected events keyed by entity key are what the recipe compares against local native
    // frames.
    val projected = prepareDavDeviceCalendarProjection(
        resource,
        originals,
        reference,
        request.snapshot.participants,
        schemaVersion
    )
    // The review is needed later by prepareAdditions, which fails through checkNotNull if it is
    // null.
    val review = reviewDavDeviceCalendarLocalResource(
        binding,
        resource.href,
        davCalendarKeepReviewInventory(binding, resource.href, inventory),
        originals
    )
    val recipe = prepareDavCalendarKeptDocumentRecipe(
        binding,
        request,
        inventory,
        before,
        projected.events,
        plan.nativeProviderIds,
        plan.nativeUnits,
        plan.remoteUnits,
        review,
        revisionEpochMillis,
        schemaVersion,
        explicitSourceParticipation = false
    )
    // The update is guarded by the resource etag and the inventory revision it was built against.
    // Native frames are captured only when the recipe reports a membership change.
    val outgoing = if (recipe.text == before.text) null else DavDeviceCalendarOriginalUpdate(
        source = binding.source,
        bindingId = binding.id,
        generation = binding.generation,
        resourceId = resource.href,
        previous = reference,
        expectedRemoteVersion = resource.etag,
        providerInventoryVersion = inventory.revision,
        text = recipe.text,
        nativeFields = recipe.fields,
        nativeFrames = if (recipe.membershipChanged) captureDavCalendarKeptOperationFrames(recipe.nativeBefore, inventory) else emptyMap(),
        participationEdits = recipe.participationEdits
    )
    DavDeviceCalendarKeptTransfer(request.id, davCalendarKeepPushVersion(request), plan, outgoing, recipe.nativeTargets, recipe.nativeBefore, recipe.nativeCreates)
}

/**
 * Returns the rewritten text, per-entity patch fields, native before and target frames, native
 * creates and participation edits. It throws DavDeviceCalendarOriginalUpdateUnsupported or
 * DavDeviceCalendarKeptChangesUnavailable whenever a change cannot be expressed or does not
 * round-trip.
 */
internal suspend fun prepareDavCalendarKeptDocumentRecipe(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
    before: CalendarOriginalDocument,
    events: List<DavDeviceProjectedCalendarEvent>,
    nativeProviderIds: Map<String, String>,
    nativeUnits: Map<String, Set<String>>,
    remoteUnits: Map<String, Set<String>>,
    review: DavDeviceCalendarLocalReview?,
    revisionEpochMillis: Long? = null,
    schemaVersion: Int = 2,
    explicitSourceParticipation: Boolean = false
): DavCalendarKeptDocumentRecipe {
    val reference = before.reference
    // Remote frames are keyed by entity key, like localFrames, so both maps can be compared key by
    // key.
    val remote = davCalendarKeptRemoteFrames(binding, inventory, events)
    // Keyed by the id as a string because nativeProviderIds maps entity keys to string provider
    // ids. getValue below throws if a planned provider id is missing from the inventory.
    val rowsById = inventory.events.associateBy { it.id.toString() }
    val localFrames = nativeProviderIds.mapValues { (_, providerId) ->
        davCalendarKeptFrame(inventory, rowsById.getValue(providerId))
    }
    // Planned units are kept only when local and remote members actually differ. outbound covers
    // units the device wants to send, and inbound covers units the server wants to deliver.
    val outbound = transferUnits(localFrames, remote, nativeUnits)
    val inbound = transferUnits(localFrames, remote, remoteUnits)
    // Incoming membership keys split two ways: incomingCreates are those present on the remote
    // side, and the rest are treated below as remote deletions marked deleted=1.
    val incomingMembership = inbound.filterValues { "membership" in it }.keys
    val incomingCreates = incomingMembership.filterTo(linkedSetOf()) { davCalendarKeptMemberPresent(remote[it]) }
    val membership = outbound.filterValues { "membership" in it }.keys
    // A local membership change whose local frame is no longer present is a removed occurrence.
    // Every other membership change counts as added.
    val removed = membership.filterTo(linkedSetOf()) { !davCalendarKeptMemberPresent(localFrames[it]) }
    val added = membership - removed
    // The master is the single projected event without an originalStart, and deleting or adding it
    // through membership is rejected.
    val master = events.single { it.originalStart == null }
    if (membership.contains(master.entityKey)) throw DavDeviceCalendarOriginalUpdateUnsupported("deletion")
    // Each removed occurrence id is normalized as UTC dates and split on commas, producing the
    // EXDATE values merged into the master later.
    val removalExclusions = removed.flatMapTo(linkedSetOf()) { key ->
        val event = events.single { it.entityKey == key }
        normalizeDavCalendarCreationDates(
            davCalendarOriginalOccurrenceId(event),
            event.values["originalAllDay"] == "1",
            "UTC"
        ).split(',')
    }

    // allDay is taken from whichever side the time unit will come from: local if time is outbound,
    // otherwise remote.
    val selectedAll = (if ("time" in outbound.getValue(master.entityKey)) {
        localFrames.getValue(master.entityKey)
    } else {
        remote.getValue(master.entityKey)
    }).values["allDay"]
    // This only fires when recurrence is pushed while time is not and the remote allDay differs
    // from the local one. A local UNTIL must then fit the selected form, for example 20240131 for
    // all-day or 20240131T120000Z otherwise, or the push is a conflict.
    if ("recurrence" in outbound.getValue(master.entityKey) && selectedAll != localFrames.getValue(master.entityKey).values["allDay"]) {
        // With no UNTIL part, or with more than one, until is null and no check is made.
        val until = localFrames.getValue(master.entityKey).values["rrule"].orEmpty()
            .split(';').singleOrNull { it.substringBefore('=').equals("UNTIL", true) }?.substringAfter('=')
        if (until != null) {
            val valid = if (selectedAll == "1") "[0-9]{8}".toRegex().matches(until)
            else "[0-9]{8}T[0-9]{6}Z".toRegex().matches(until)
            if (!valid) throw DavDeviceCalendarKeptChangesUnavailable("conflict")
        }
    }

    // Pairs each parsed event with its component and picks the one for the master, which gives the
    // model whose recurrenceId is swapped per occurrence.
    val model = readEvents(before).zip(before.components).single { it.second == master.originalComponent }.first
    var text = before.text
    // Each removed occurrence is excluded one after another, and each call receives the text
    // produced by the previous one.
    removed.forEach { key ->
        val event = events.single { it.entityKey == key }
        text = excludeCalendarOriginalOccurrence(
            text,
            master.originalComponent,
            model.copy(recurrenceId = davCalendarOriginalOccurrenceId(event)),
            reference.interpretationTimeZone
        )
    }

    // True when recurrence is outbound and any native date field differs between local and remote
    // for the master.
    val selectedDates = "recurrence" in outbound.getValue(master.entityKey) && davCalendarNativeDateFields.any { field ->
        !davCalendarKeptFieldEquivalent(
            field,
            localFrames.getValue(master.entityKey),
            remote.getValue(master.entityKey)
        )
    }
    // True when time is outbound and either side has any non-empty date field for the master.
    val dateOnlyChanged = "time" in outbound.getValue(master.entityKey) && davCalendarNativeDateFields.any { field ->
        val remoteValue = remote.getValue(master.entityKey).values[field]
        val localValue = localFrames.getValue(master.entityKey).values[field]
        !(remoteValue.isNullOrEmpty() && localValue.isNullOrEmpty())
    }
    var updated = text
    if (selectedDates || dateOnlyChanged) {
        // Every derived instance of the current text is materialized. The document and master
        // model are re-read for each instance because each materialization rewrites the text.
        val initialInstances = projectDavDeviceCalendarDocument(
            recipeDocument(reference, updated),
            request.snapshot.participants,
            schemaVersion
        )
        initialInstances.filter(DavDeviceProjectedCalendarEvent::derived).forEach { instance ->
            val source = recipeDocument(reference, updated)
            val occurrenceModel = readEvents(source).zip(source.components).single { it.second == master.originalComponent }.first
            updated = if (revisionEpochMillis == null) {
                materializeCalendarOriginalOccurrence(
                    updated,
                    master.originalComponent,
                    occurrenceModel.copy(recurrenceId = davCalendarOriginalOccurrenceId(instance)),
                    reference.interpretationTimeZone
                )
            } else {
                withDavCalendarOriginalEditTime(revisionEpochMillis) {
                    materializeCalendarOriginalOccurrence(
                        updated,
                        master.originalComponent,
                        occurrenceModel.copy(recurrenceId = davCalendarOriginalOccurrenceId(instance)),
                        reference.interpretationTimeZone
                    )
                }
            }
        }
        // After materializing, master values are rebuilt from the new text, and local values
        // overwrite every field of each outbound unit group that the projection contains.
        val source = recipeDocument(reference, updated)
        val masterProjection = projectDavDeviceCalendarDocument(
            source,
            request.snapshot.participants,
            schemaVersion
        ).single { it.originalStart == null }
        val selected = masterProjection.values.toMutableMap<String, String?>()
        // A differing exrule under a pushed recurrence is not supported.
        if ("recurrence" in outbound.getValue(master.entityKey) &&
            !davCalendarNativeValueEquivalent(
                "exrule",
                localFrames.getValue(master.entityKey).values["exrule"],
                remote.getValue(master.entityKey).values["exrule"]
            )
        ) throw DavDeviceCalendarOriginalUpdateUnsupported("unit_field", setOf("exrule"))
        (outbound.getValue(master.entityKey) - "membership").forEach { group ->
            davCalendarKeptUnitFields(group).forEach { if (it in selected) selected[it] = localFrames.getValue(master.entityKey).values[it] }
        }
        // Merges removed occurrences into exdate before date normalization, so those dates are
        // normalized with the master's allDay and timezone too.
        selected.putAll(withRemovalExclusions(removalExclusions, selected))
        // Any failure while normalizing a non-empty date field is reported as an unsupported
        // change to that field alone.
        davCalendarNativeDateFields.forEach { field ->
            selected[field]?.takeIf(String::isNotEmpty)?.let { value ->
                try {
                    selected[field] = normalizeDavCalendarCreationDates(value, selected["allDay"] == "1", selected["eventTimezone"].orEmpty())
                } catch (error: Exception) {
                    throw DavDeviceCalendarOriginalUpdateUnsupported("unit_field", setOf(field))
                }
            }
        }
        // The native master is the raw row overlaid with the selected values and dirty=0. The
        // original composed from it, plus the originalStart of every override, drives retargeting
        // of the text's date sets.
        val rawMaster = rowsById.getValue(nativeProviderIds.getValue(master.entityKey))
        val nativeMaster = DavDeviceCalendarNativeBaseline.of(DavDeviceCalendarRow.of(rawMaster.values + selected + mapOf("dirty" to "0")), emptyList(), emptyList(), emptyList())
        val selectedOriginal = composeDavCalendarNativeOriginal(listOf(nativeMaster), master.originalComponent.uid, reference.interpretationTimeZone)
        val overrides = projectDavDeviceCalendarDocument(source, request.snapshot.participants, schemaVersion).mapNotNullTo(hashSetOf(), DavDeviceProjectedCalendarEvent::originalStart)
        updated = retargetDavCalendarOriginalDateSets(source, nativeMaster.event, selectedOriginal, overrides, revisionEpochMillis)
    }
    val projected = projectDavDeviceCalendarDocument(
        recipeDocument(reference, updated),
        request.snapshot.participants,
        schemaVersion
    )

    // An ambiguous reminder mapping is turned into a conflict, and every other unsupported
    // reminder error passes through unchanged.
    val reminderEdits = outbound.filterValues { "reminders" in it }.mapValues { (key, _) ->
        try {
            prepareDavCalendarKeptReminderEdit(
                binding,
                request,
                key,
                inventory,
                remote.getValue(key),
                nativeProviderIds[key]
            )
        } catch (unsupported: DavDeviceCalendarOriginalUpdateUnsupported) {
            if (unsupported.code == "reminder_ambiguous") throw DavDeviceCalendarKeptChangesUnavailable("conflict")
            throw unsupported
        }
    }
    // Only reminder edits with actual changes are written to the document.
    val wireReminderEdits = reminderEdits.filterValues { it.changes.isNotEmpty() }

    // With explicitSourceParticipation, the edit is built from the native event's own attendee
    // rows, filtered by event_id, and the configured owner. Otherwise the kept participation edit
    // is used.
    val participationEdits = outbound.filterValues { "participants" in it }.mapValues { (key, _) ->
        if (explicitSourceParticipation) {
            val providerId = nativeProviderIds.getValue(key)
            val nativeEvent = rowsById.getValue(providerId)
            prepareDavCalendarSourceParticipationEdit(
                remote.getValue(key),
                nativeEvent,
                inventory.attendees.filter { it["event_id"] == nativeEvent.id.toString() },
                davCalendarConfiguredSetup(binding, inventory.calendar).owner(binding),
                request.snapshot.participants
            )
        } else {
            prepareDavCalendarKeptParticipationEdit(
                binding,
                request,
                key,
                inventory,
                nativeProviderIds[key]
            )
        }
    }
    val participationTargets = participationEdits.mapValues { (key, edit) ->
        davCalendarParticipationTarget(remote.getValue(key), edit)
    }
    // Participation edits are sent only when applying them changes the remote participants unit.
    val wireParticipationEdits = participationEdits.filterKeys { key ->
        !davCalendarKeptUnitEquivalent("participants", remote.getValue(key), participationTargets.getValue(key))
    }
    // Builds a native row for each projected entity that has a local frame. Local values replace
    // every outbound unit field the remote frame carries, except that participant fields other
    // than selfAttendeeStatus are left to the participation edit.
    val patchRows = projected.mapNotNull { event ->
        val local = localFrames[event.entityKey] ?: return@mapNotNull null
        val values = event.values.toMutableMap<String, String?>()
        (outbound.getValue(event.entityKey) - "membership").forEach { group ->
            davCalendarKeptUnitFields(group).forEach { field ->
                val patchedByParticipation = group == "participants" &&
                    participationEdits.containsKey(event.entityKey) && field != "selfAttendeeStatus"
                if (!patchedByParticipation && field in remote.getValue(event.entityKey).values) {
                    values[field] = local.values[field]
                }
            }
        }
        val reminderEdit = reminderEdits[event.entityKey]
        if (reminderEdit != null) {
            // hasAlarm follows the reminder edit: no minutes gives "0", otherwise "1".
            values["hasAlarm"] = if (reminderEdit.minutes.isEmpty()) "0" else "1"
        }
        event.entityKey to DavDeviceCalendarRow.of(local.values + values)
    }.toMap()
    // Every projected entity key must have an entry in outbound. A participation edit replaces the
    // participants group fields with the editable participation fields. Only fields that are
    // really sent or differ are kept.
    val fields = projected.associate { event ->
        val key = event.entityKey
        key to (outbound.getValue(key) - "membership").flatMap { group ->
            if (group == "participants" && participationEdits.containsKey(key)) davCalendarEditableParticipationFields
            else davCalendarKeptUnitFields(group)
        }.filter {
            when (it) {
                in davCalendarEditableParticipationFields -> key in wireParticipationEdits
                in davCalendarEditableReminderFields -> key in wireReminderEdits
                else -> !davCalendarKeptFieldEquivalent(it, localFrames.getValue(key), remote.getValue(key))
            }
        }.toSet()
    }
    // Fields outside the editable sets are rejected. The exception is master date fields when
    // selectedDates holds, because those were already written by retargeting.
    val unsupported = fields.flatMap { (key, keyFields) ->
        keyFields.filter { it !in davCalendarEditableNativeFields &&
            it !in davCalendarEditableReminderFields &&
            it !in davCalendarEditableParticipationFields &&
            !(selectedDates && key == master.entityKey && it in davCalendarNativeDateFields)
        }
    }.toSet()
    if (unsupported.isNotEmpty()) throw DavDeviceCalendarOriginalUpdateUnsupported("unit_field", unsupported)

    // Date fields are removed here because retargeting already handled them. The master key is
    // passed on only when occurrences were removed.
    updated = patchDavCalendarOriginal(
        recipeDocument(reference, updated),
        request.snapshot.participants,
        patchRows,
        fields.mapValues { (_, value) -> value - davCalendarNativeDateFields },
        revisionEpochMillis,
        wireReminderEdits,
        if (removed.isEmpty()) emptySet() else setOf(master.entityKey),
        wireParticipationEdits
    )
    val base = recipeDocument(reference, updated)
    val patchedMasterProjection = projectDavDeviceCalendarDocument(
        base,
        request.snapshot.participants,
        schemaVersion
    ).single { it.originalStart == null }
    val targetMasterRow = DavDeviceCalendarRow.of(
        rowsById.getValue(nativeProviderIds.getValue(master.entityKey)).values + patchedMasterProjection.values
    )
    // Added occurrences start from their native rows with _sync_id and sync_data1 through
    // sync_data10 cleared to null.
    val candidates = added.map { rowsById.getValue(nativeProviderIds.getValue(it)).values + ("_sync_id" to null) + (1..10).associate { ordinal -> "sync_data$ordinal" to null } }.map(DavDeviceCalendarRow::of)
    // Comparing this sequence with the model read before any edit tells prepareAdditions whether
    // the master revision advanced.
    val baseSequence = readEvents(base).zip(base.components).single { it.second == master.originalComponent }.first.sequence

    fun prepareAdditions() = prepareDavCalendarOccurrenceAdditions(
        binding,
        checkNotNull(review),
        inventory,
        base,
        request.snapshot.participants,
        allowRestoration = true,
        masterRevisionAdvanced = baseSequence != model.sequence,
        candidateRows = candidates,
        masterOverride = targetMasterRow
    )
    val additions = if (revisionEpochMillis == null) prepareAdditions() else withDavCalendarOriginalEditTime(revisionEpochMillis) { prepareAdditions() }
    // The second patch writes the rows, fields, reminders and participation edits produced by the
    // additions, on top of the rows from the first patch.
    updated = patchDavCalendarOriginal(
        additions.document,
        request.snapshot.participants,
        patchRows + additions.rows,
        projectDavDeviceCalendarDocument(
            additions.document,
            request.snapshot.participants,
            schemaVersion
        ).associate { it.entityKey to additions.fields[it.entityKey].orEmpty() },
        revisionEpochMillis,
        additions.reminders,
        participationEdits = additions.participationEdits
    )

    val nativeBefore = localFrames.mapValues { (_, value) -> encodeDavCalendarKeptFrame(value) }
    // The master additionally reports exdate whenever removals added exclusions.
    val patchFields = localFrames.keys.associateWith { key ->
        fields[key].orEmpty() + additions.fields[key].orEmpty() +
            if (key == master.entityKey && removalExclusions.isNotEmpty()) setOf("exdate") else emptySet()
    }
    // Re-projecting the final text gives what the server will see, which is checked below against
    // every outbound unit.
    val updatedRemote = davCalendarKeptRemoteFrames(
        binding,
        inventory,
        projectDavDeviceCalendarDocument(
            recipeDocument(reference, updated),
            request.snapshot.participants,
            schemaVersion
        )
    )
    outbound.forEach { (key, groups) ->
        groups.forEach { group ->
            if (group == "membership") {
                // A removed key must be gone from the result. An added key must be present and
                // must come from additions.rows; otherwise it is unsupported.
                val matches = if (key in removed) {
                    key in updatedRemote
                } else {
                    if (key in updatedRemote) key !in additions.rows else true
                }
                if (matches) throw DavDeviceCalendarOriginalUpdateUnsupported("membership")
                return@forEach
            }
            val local = localFrames.getValue(key)
            val target = when (group) {
                "participants" -> participationTargets.getValue(key)
                "reminders" -> DavDeviceCalendarKeptFrame(local.values + ("hasAlarm" to if (local.reminders.isEmpty()) "0" else "1"), local.attendees, local.reminders, local.properties)
                else -> local
            }
            // The master recurrence unit is expected to carry the merged exdate whenever
            // occurrences were removed.
            val expected = if (key != master.entityKey || group != "recurrence" || removalExclusions.isEmpty()) target else DavDeviceCalendarKeptFrame(
                withRemovalExclusions(removalExclusions, target.values),
                target.attendees,
                target.reminders,
                target.properties
            )
            if (!davCalendarKeptUnitEquivalent(group, expected, updatedRemote.getValue(key))) {
                throw DavDeviceCalendarOriginalUpdateUnsupported("unit_roundtrip", davCalendarKeptUnitFields(group))
            }
        }
    }

    val instanceKeys = projected.filter(DavDeviceProjectedCalendarEvent::derived).mapTo(hashSetOf(), DavDeviceProjectedCalendarEvent::entityKey)
    val targets = linkedMapOf<String, String>()
    // Builds each local entity's native target. It starts from the local frame, takes the remote
    // values except identity fields for an incoming create, or marks an incoming deletion
    // deleted=1.
    localFrames.forEach { (provider, local) ->
        var target = local
        if (provider in incomingCreates) {
            val updatedFrame = updatedRemote.getValue(provider)
            target = DavDeviceCalendarKeptFrame(
                local.values + updatedFrame.values.filterKeys { it !in davCalendarNativeIdentityFields } + ("deleted" to "0"),
                updatedFrame.attendees,
                updatedFrame.reminders,
                local.properties
            )
        } else if (provider in incomingMembership) {
            target = DavDeviceCalendarKeptFrame(local.values + ("deleted" to "1"), local.attendees, local.reminders, local.properties)
        }
        additions.rows[provider]?.let {
            target = DavDeviceCalendarKeptFrame(target.values + ("hasAlarm" to it["hasAlarm"]), target.attendees, target.reminders, target.properties)
        }
        if (provider in reminderEdits) {
            target = DavDeviceCalendarKeptFrame(
                target.values + ("hasAlarm" to if (target.reminders.isEmpty()) "0" else "1"),
                target.attendees,
                target.reminders,
                target.properties
            )
        }
        // Inbound units are overlaid from the remote frame as it was before the push.
        inbound.getValue(provider).filterNot { it == "membership" }.forEach { group ->
            target = overlayKeptUnit(target, remote.getValue(provider), group)
        }
        // Units changed by the push without a local edit take the pushed result.
        val sent = remote[provider]
        val baseline = updatedRemote[provider]
        // Finds the units whose fields changed between the remote frame before the push and the
        // re-projected result.
        val derivedChanges = if (sent != null && baseline != null) {
            davCalendarKeptChangedFields(sent, baseline).map(::davCalendarKeptUnit).toSet()
        } else {
            emptySet()
        }
        (derivedChanges - outbound.getValue(provider)).forEach { group ->
            val reply = wireParticipationEdits[master.entityKey]
            val oldRemote = remote.getValue(provider)
            // A master reply is copied onto a derived instance only when that instance's own
            // status matched the remote and the reply participant's status is non-null and
            // unchanged.
            if (
                group == "participants" &&
                reply != null &&
                provider in instanceKeys &&
                local.values["selfAttendeeStatus"] == oldRemote.values["selfAttendeeStatus"] &&
                ownStatus(reply, local) != null &&
                ownStatus(reply, local) == ownStatus(reply, oldRemote)
            ) {
                target = davCalendarParticipationTarget(target, reply)
            } else {
                // Otherwise, a unit changed by the push is adopted only if local already matched
                // the old remote in that unit, so unsynced local edits are never overwritten.
                if (davCalendarKeptUnitEquivalent(group, local, oldRemote)) {
                    target = overlayKeptUnit(target, updatedRemote.getValue(provider), group)
                }
            }
        }
        if (provider == master.entityKey && removalExclusions.isNotEmpty()) {
            target = DavDeviceCalendarKeptFrame(
                withRemovalExclusions(removalExclusions, target.values),
                target.attendees,
                target.reminders,
                target.properties
            )
        }
        // Targets for snapshots taken at schema 1 but built at schema 2 pass through
        // davCalendarRdateStartFrame.
        if (request.snapshot.schemaVersion == 1 && schemaVersion == 2) target = davCalendarRdateStartFrame(target)
        targets[provider] = encodeDavCalendarKeptFrame(target)
    }
    // Native creates are the incoming creates with no local frame, encoded from the pushed
    // projection.
    return DavCalendarKeptDocumentRecipe(
        updated,
        patchFields,
        membership.isNotEmpty(),
        targets,
        nativeBefore,
        (incomingCreates - localFrames.keys).associateWith { encodeDavCalendarKeptFrame(updatedRemote.getValue(it)) },
        wireParticipationEdits + additions.participationEdits
    )
}

/**
 * Missing frames on either side are passed as null, so the member comparison decides how absence
 * counts.
 */
private fun transferUnits(
    local: Map<String, DavDeviceCalendarKeptFrame>,
    remote: Map<String, DavDeviceCalendarKeptFrame>,
    units: Map<String, Set<String>>
): Map<String, LinkedHashSet<String>> = units.mapValues { (key, keys) ->
    keys.filterTo(linkedSetOf()) { !davCalendarKeptMembersEquivalent(it, local[key], remote[key]) }
}

/**
 * Example: exdate "20240105" with exclusions {"20240110"} gives "20240105,20240110". Duplicates
 * collapse, the order is lexicographic, and an empty exclusion set returns the values unchanged.
 */
private fun withRemovalExclusions(
    removalExclusions: Set<String>,
    values: Map<String, String?>
): Map<String, String?> {
    if (removalExclusions.isEmpty()) return values
    val previous = values["exdate"].orEmpty().takeIf(String::isNotEmpty)
        ?.let {
            normalizeDavCalendarCreationDates(
                it,
                values["allDay"] == "1",
                values["eventTimezone"].orEmpty()
            ).split(',')
        }
        .orEmpty()
    return values + ("exdate" to (previous + removalExclusions).toSet().sorted().joinToString(","))
}

/**
 * Re-inspects the text on every call, so each stage sees components parsed from its own input.
 */
private fun recipeDocument(reference: CalendarOriginalReference, text: String) = CalendarOriginalDocument(
    reference,
    text,
    inspectCalendarOriginal(text, reference.interpretationTimeZone)
)

/**
 * Returns null when no attendee, or more than one, matches the reply participant's email ignoring
 * case.
 */
private fun ownStatus(reply: DavCalendarParticipationEdit?, frame: DavDeviceCalendarKeptFrame): String? = frame.attendees
    .singleOrNull { it["attendeeEmail"].equals(reply?.participant, ignoreCase = true) }
    ?.get("attendeeStatus")

/**
 * Replaces only the group's fields that the remote frame carries. For participants or reminders,
 * the remote child list becomes the result in remote order, and each child keeps the extra keys of
 * its matching local child. Local children with no remote match are dropped.
 */
internal fun overlayKeptUnit(
    local: DavDeviceCalendarKeptFrame,
    remote: DavDeviceCalendarKeptFrame,
    group: String
): DavDeviceCalendarKeptFrame {
    val values = local.values.toMutableMap()
    davCalendarKeptUnitFields(group).forEach { if (it in remote.values) values[it] = remote.values[it] }
    fun overlay(
        old: List<Map<String, String?>>,
        fresh: List<Map<String, String?>>,
        known: Set<String>,
        identity: (Map<String, String?>) -> String
    ): List<Map<String, String?>> {
        // Each remote child must have a unique identity to be matched with a local one.
        if (fresh.map(identity).toSet().size != fresh.size) throw DavDeviceCalendarKeptChangesUnavailable("child_identity")
        // Two local children sharing one identity make the match ambiguous and are rejected, just
        // like duplicate remote identities.
        val byIdentity = old.groupBy(identity)
        return fresh.map { remoteChild ->
            val matches = byIdentity[identity(remoteChild)].orEmpty()
            if (matches.size > 1) throw DavDeviceCalendarKeptChangesUnavailable("child_identity")
            (matches.singleOrNull().orEmpty() - known) + remoteChild
        }
    }
    val attendees = if (group == "participants") overlay(
        local.attendees,
        remote.attendees,
        setOf(
            "attendeeEmail",
            "attendeeName",
            "attendeeRelationship",
            "attendeeType",
            "attendeeStatus"
        )
    ) { CollectionFields.encode(*arrayOf(it["attendeeEmail"].orEmpty().trim().lowercase(), it["attendeeRelationship"].orEmpty())) }
    else local.attendees
    val reminders = if (group == "reminders") overlay(local.reminders, remote.reminders, setOf("minutes", "method")) {
        CollectionFields.encode(*arrayOf(it["minutes"].orEmpty(), it["method"].orEmpty()))
    } else local.reminders
    return DavDeviceCalendarKeptFrame(values, attendees, reminders, local.properties)
}
