/*
 * Checks that an edited device calendar event differs from its earlier state only in the owner's
 * own attendee answer, and turns that answer into a DavCalendarParticipationEdit. Four entry
 * points build a "before" event map and attendee list from different sources: a native baseline, a
 * kept snapshot frame, a source frame, or a projected occurrence. Each then delegates to
 * davCalendarParticipationChange, which throws
 * DavDeviceCalendarOriginalUpdateUnsupported("participation") on any mismatch.
 * davCalendarParticipationTarget writes an accepted answer back into a kept frame, and
 * confirmedDavCalendarParticipationRows replaces the actor's sent status with the status from a
 * projected event.
 */
package de.teltedex.caldavmail.domain

/**
 * Columns kept on the occurrence path, so native-only attendee columns never count as changes
 * there.
 */
internal val davCalendarProjectedAttendeeFields = setOf(
    "attendeeName", "attendeeEmail", "attendeeRelationship", "attendeeType", "attendeeStatus"
)

private fun prepareParticipationEditUnsupported(): Nothing =
    throw DavDeviceCalendarOriginalUpdateUnsupported("participation")

private fun prepareKeptParticipationEditUnsupported(): Nothing =
    throw DavDeviceCalendarOriginalUpdateUnsupported("participation")

internal fun prepareDavCalendarParticipationEdit(
    before: DavDeviceCalendarNativeBaseline,
    current: DavDeviceCalendarRow,
    currentAttendees: List<DavDeviceCalendarRow>,
    ownerAddress: String,
    participantAddresses: Set<String>,
): DavCalendarParticipationEdit? {
    // Comparing set size with list size rejects duplicate ids, and equal sets guarantee that each
    // id has exactly one row on each side, so the single lookups below cannot fail.
    val sourceIds = before.attendees.mapTo(mutableSetOf()) { it.id }
    val currentIds = currentAttendees.mapTo(mutableSetOf()) { it.id }
    if (before.event.id != current.id || before.event["calendar_id"] != current["calendar_id"] ||
        sourceIds.size != before.attendees.size || currentIds.size != currentAttendees.size ||
        sourceIds != currentIds
    ) prepareParticipationEditUnsupported()
    // Apart from the status, every attendee row must be unchanged.
    val unexpectedChange = sourceIds.any { id ->
        val source = before.attendees.single { it.id == id }.values - "attendeeStatus"
        val edited = currentAttendees.single { it.id == id }.values - "attendeeStatus"
        source != edited
    }
    if (unexpectedChange) prepareParticipationEditUnsupported()
    // The id columns are removed here because davCalendarParticipationChange removes them from the
    // current rows too; without this, every row would look changed.
    return davCalendarParticipationChange(
        before.event.values,
        before.attendees.map { it.values - setOf("_id", "event_id") },
        current,
        currentAttendees,
        ownerAddress,
        participantAddresses,
    )
}

internal fun prepareDavCalendarKeptParticipationEdit(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    key: String,
    inventory: DavDeviceCalendarInventory,
    providerId: String?,
): DavCalendarParticipationEdit {
    // A null providerId matches no event, so it ends in the same rejection as a missing frame.
    val frame = request.snapshot.localFrames[key]?.let(::decodeDavCalendarKeptFrame)
    val current = inventory.events.singleOrNull { it.id.toString() == providerId }
    if (frame == null || current == null ||
        frame.values["deleted"] != "0" || frame.values["_id"] != current.id.toString() ||
        frame.values["calendar_id"] != current["calendar_id"]
    ) prepareKeptParticipationEditUnsupported()
    // Unlike the baseline path, an edit with no changes is rejected here instead of returning
    // null.
    return davCalendarParticipationChange(
        frame.values,
        frame.attendees,
        current,
        inventory.attendees.filter { it["event_id"] == providerId },
        davCalendarConfiguredSetup(binding, inventory.calendar).owner(binding),
        request.snapshot.participants,
    ) ?: prepareKeptParticipationEditUnsupported()
}

internal fun prepareDavCalendarSourceParticipationEdit(
    source: DavDeviceCalendarKeptFrame,
    current: DavDeviceCalendarRow,
    currentAttendees: List<DavDeviceCalendarRow>,
    ownerAddress: String,
    participantAddresses: Set<String>,
): DavCalendarParticipationEdit =
    davCalendarParticipationChange(
        source.values,
        source.attendees,
        current,
        currentAttendees,
        ownerAddress,
        participantAddresses,
    ) ?: throw DavDeviceCalendarOriginalUpdateUnsupported("participation")

internal fun prepareDavCalendarOccurrenceParticipationEdit(
    master: DavDeviceCalendarRow,
    source: DavDeviceProjectedCalendarEvent,
    current: DavDeviceCalendarRow,
    currentAttendees: List<DavDeviceCalendarRow>,
    ownerAddress: String,
    participantAddresses: Set<String>,
): DavCalendarParticipationEdit? {
    // Only a real occurrence is accepted, one with an original start whose native key, built from
    // master and current, is the projected entity key.
    if (source.originalStart == null || davCalendarNativeOccurrenceKey(master, current) != source.entityKey) {
        throw DavDeviceCalendarOriginalUpdateUnsupported("participation")
    }
    // These trimmed current rows are passed as the current attendees. The id columns stay because
    // the change check needs event_id and the returned edit needs the row id.
    val before = currentAttendees.map { row ->
        DavDeviceCalendarRow.of(
            row.values.filterKeys {
                it in davCalendarProjectedAttendeeFields || it in setOf("_id", "event_id")
            },
        )
    }
    return davCalendarParticipationChange(
        davCalendarNativeValues(source, ownerAddress),
        davCalendarNativeAttendees(source, ownerAddress),
        current,
        before,
        ownerAddress,
        participantAddresses,
    )
}

// Accepts only the owner's own status answer on an event organized by someone else;
// returns null when nothing changed.
private fun davCalendarParticipationChange(
    before: Map<String, String?>,
    beforeAttendees: List<Map<String, String?>>,
    current: DavDeviceCalendarRow,
    currentAttendees: List<DavDeviceCalendarRow>,
    ownerAddress: String,
    participantAddresses: Set<String>,
): DavCalendarParticipationEdit? {
    // The current event must be live ("deleted" 0), unsynced ("lastSynced" 0), with dirty 0 or 1,
    // and every attendee must point at it.
    if (current["deleted"] != "0" || current["lastSynced"] != "0" || current["dirty"] !in setOf("0", "1") ||
        currentAttendees.any { it["event_id"] != current.id.toString() }
    ) prepareParticipationEditUnsupported()
    // Rows are keyed by trimmed lower-case email, so duplicates collapse. For example, "A@x" and "
    // a@x" both become "a@x", giving a map of size 1 against a list of 2, which is rejected below.
    val beforeRows = beforeAttendees.associateBy(::davAttendeeIdentity)
    val currentRows = currentAttendees.associate {
        val values = it.values - setOf("_id", "event_id")
        davAttendeeIdentity(it.values) to values
    }
    if (beforeRows.size != beforeAttendees.size || currentRows.size != currentAttendees.size ||
        beforeRows.keys != currentRows.keys
    ) prepareParticipationEditUnsupported()
    val changed = beforeRows.keys.filter { beforeRows.getValue(it) != currentRows.getValue(it) }
    val selfChanged = before["selfAttendeeStatus"] != current["selfAttendeeStatus"]
    // An event with no attendee change and no change in selfAttendeeStatus is not an edit.
    if (changed.isEmpty() && !selfChanged) return null
    val owner = ownerAddress.trim()
    // The owner must be one of the participants, and the event must be organized by someone else:
    // isOrganizer is "0" on both sides and the same non-blank organizer is not a participant.
    val coherent = owner.isNotEmpty() &&
        participantAddresses.any { it.equals(owner, ignoreCase = true) } &&
        before["isOrganizer"] == "0" && current["isOrganizer"] == "0" && !before["organizer"].isNullOrBlank() &&
        before["organizer"] == current["organizer"] &&
        participantAddresses.none { it.equals(before["organizer"], ignoreCase = true) }
    if (!coherent) prepareParticipationEditUnsupported()
    val identity = owner.lowercase()
    val sourceSelf = beforeRows[identity] ?: prepareParticipationEditUnsupported()
    val sentSelf = currentAttendees.singleOrNull {
        it["attendeeEmail"].equals(owner, ignoreCase = true)
    } ?: prepareParticipationEditUnsupported()
    // The owner's row must be the only changed row. A change only in selfAttendeeStatus leaves
    // this list empty and is rejected.
    val statusChanged = changed == listOf(identity)
    val identityPreserved = statusChanged &&
        sourceSelf - "attendeeStatus" == sentSelf.values - setOf("_id", "event_id", "attendeeStatus")
    // The event-level selfAttendeeStatus must mirror the owner's attendee status both before and
    // after.
    val reflection = before["selfAttendeeStatus"] == sourceSelf["attendeeStatus"] &&
        current["selfAttendeeStatus"] == sentSelf["attendeeStatus"]
    if (!identityPreserved || !reflection) prepareParticipationEditUnsupported()
    val nativeStatus = sentSelf["attendeeStatus"] ?: prepareParticipationEditUnsupported()
    // The status must survive a round trip through the invitation answer. A value such as "01"
    // parses to 1, but it fails the string comparison if the mapped-back status prints as "1".
    val status = nativeStatus.toIntOrNull()
        ?.let(::androidCalendarInvitationAnswer) ?: prepareParticipationEditUnsupported()
    if (androidCalendarAttendeeStatus(status).toString() != nativeStatus) prepareParticipationEditUnsupported()
    // The email check cannot fail, because the owner match above needs a non-null email.
    return DavCalendarParticipationEdit(
        checkNotNull(sentSelf["attendeeEmail"]),
        status,
        sentSelf.id,
        nativeStatus,
    )
}

/**
 * A missing or blank email rejects the whole edit, since every row needs an identity.
 */
private fun davAttendeeIdentity(values: Map<String, String?>): String =
    values["attendeeEmail"]?.trim()?.takeIf { it.isNotEmpty() }?.lowercase()
        ?: prepareParticipationEditUnsupported()

internal fun davCalendarParticipationTarget(
    source: DavDeviceCalendarKeptFrame,
    edit: DavCalendarParticipationEdit,
): DavDeviceCalendarKeptFrame {
    // The participant must appear exactly once, and only on events the owner does not organize.
    val selves = source.attendees.count {
        it["attendeeEmail"].equals(edit.participant, ignoreCase = true)
    }
    val allowed = source.values["isOrganizer"] == "0" &&
        !source.values["organizer"].isNullOrBlank() && selves == 1
    if (!allowed) throw DavDeviceCalendarOriginalUpdateUnsupported("participation")
    // Only the participant's row gets the new status. selfAttendeeStatus is set too, so the frame
    // again meets the mirroring rule checked in davCalendarParticipationChange.
    val attendees = source.attendees.map {
        if (!it["attendeeEmail"].equals(edit.participant, ignoreCase = true)) {
            it
        } else {
            it + ("attendeeStatus" to edit.nativeStatus)
        }
    }
    return DavDeviceCalendarKeptFrame(
        source.values + ("selfAttendeeStatus" to edit.nativeStatus),
        attendees,
        source.reminders,
        source.properties,
    )
}

internal fun confirmedDavCalendarParticipationRows(
    sent: List<DavDeviceCalendarRow>,
    event: DavDeviceProjectedCalendarEvent,
    actor: String,
): List<DavDeviceCalendarRow> {
    // single throws unless the projected attendees contain the actor exactly once, and require
    // does the same for the sent rows.
    val self = davCalendarNativeAttendees(event, actor)
        .single { it["attendeeEmail"].equals(actor, ignoreCase = true) }
        .getValue("attendeeStatus")
    require(sent.count { it["attendeeEmail"].equals(actor, ignoreCase = true) } == 1)
    // Every row other than the actor's is returned unchanged.
    return sent.map {
        if (!it["attendeeEmail"].equals(actor, ignoreCase = true)) {
            it
        } else {
            DavDeviceCalendarRow.of(it.values + ("attendeeStatus" to self))
        }
    }
}
