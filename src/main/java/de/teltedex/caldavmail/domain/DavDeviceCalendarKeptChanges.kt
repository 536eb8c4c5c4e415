/*
 * Compares and captures snapshots, called frames, of device calendar event rows so that local
 * edits to a kept CalDAV resource can be detected and grouped. review and projection act as gates.
 * Each checks binding phase or identity and throws DavDeviceCalendarKeptChangesUnavailable through
 * unavailable with a short code when a precondition fails. captureDavCalendarKeptFrames turns the
 * reviewed local rows, plus any unmapped native occurrence rows, into frames keyed by entity key,
 * and davCalendarKeptRemoteFrames builds frames of the same shape from projected remote events.
 * davCalendarKeptChangedFields and the equivalence helpers then diff two frames field by field,
 * normalizing date fields and comparing child rows as sorted signatures, and davCalendarKeptUnit
 * folds changed fields into units such as time or participants.
 */
package de.teltedex.caldavmail.domain

import java.util.Locale

/**
 * Fields left out of every diff: row and sync identifiers, dirty and deleted state, and sync_data1
 * through sync_data10. Bookkeeping written during sync therefore never shows up as a changed
 * field.
 */
private val ignoredFields = setOf(
    "_id", "calendar_id", "_sync_id", "uid2445", "original_id",
    "original_sync_id", "originalInstanceTime", "originalAllDay",
    "dirty", "deleted", "lastSynced"
) + (1..10).map { "sync_data$it" }

/**
 * Any field in this set is reported by davCalendarKeptUnit under the single unit "time".
 */
private val timeFields = setOf(
    "dtstart", "dtend", "duration", "allDay",
    "eventTimezone", "eventEndTimezone"
)

private val recurrenceFields = setOf("rrule", "rdate", "exrule", "exdate")

/**
 * Together with "hasAttendeeData" these form the "participants" unit; "attendees" is also the name
 * davCalendarKeptChangedFields reports when attendee child rows differ.
 */
private val participantFields = setOf(
    "organizer", "isOrganizer", "selfAttendeeStatus", "attendees"
)

// A master with RDATEs but no RRULE gets a single-occurrence RRULE so the start instance is kept.
fun davCalendarRdateStartFrame(frame: DavDeviceCalendarKeptFrame): DavDeviceCalendarKeptFrame {
    // Rows with an originalInstanceTime are returned unchanged. Otherwise a row with a non-empty
    // rdate and no rrule gets rrule "FREQ=DAILY;COUNT=1", and its attendees, reminders and
    // properties are kept as they are.
    if (frame.values["originalInstanceTime"].isNullOrEmpty()) {
        val rdate = frame.values["rdate"]
        if (!rdate.isNullOrEmpty() && frame.values["rrule"].isNullOrEmpty()) {
            return DavDeviceCalendarKeptFrame(
                frame.values + ("rrule" to "FREQ=DAILY;COUNT=1"),
                frame.attendees, frame.reminders, frame.properties
            )
        }
    }
    return frame
}

/**
 * A missing confirmed source for the review's resource, original and expected remote version
 * throws IllegalArgumentException from requireNotNull; repeated addresses collapse in the returned
 * set.
 */
fun davCalendarKeptParticipants(
    binding: DavDeviceBinding,
    review: DavDeviceCalendarLocalReview
): Set<String> = requireNotNull(
    davCalendarConfirmedSource(
        binding, review.resourceId,
        review.original, review.expectedRemoteVersion
    )
) { "Required value was null." }
    .participantAddresses.toSet()

/**
 * Because the return type is Nothing, callers can use this as the failing branch of a guard; the
 * code string names the check that failed.
 */
internal fun unavailable(code: String): Nothing =
    throw DavDeviceCalendarKeptChangesUnavailable(code)

internal fun mappingSignature(binding: DavDeviceBinding, resourceId: String) =
    davCalendarKeptMappingSignature(binding, resourceId)

/**
 * In the retainedEchoIds default, singleOrNull gives null when no keep or more than one keep
 * matches the resource, so both cases fall back to an empty list.
 */
internal suspend fun review(
    binding: DavDeviceBinding,
    inventory: DavDeviceCalendarInventory,
    resourceId: String,
    originals: CalendarOriginalDocuments,
    retainedEchoIds: List<String> = binding.calendarKeeps
        .singleOrNull { it.snapshot.resourceId == resourceId }
        ?.retainedEchoIds.orEmpty()
): DavDeviceCalendarLocalReview {
    // Reviews run only for an active binding whose initial seed has finished; any other state
    // fails as "phase".
    if (binding.phase != DavDevicePhase.ACTIVE || !binding.initialSeedComplete) {
        unavailable("phase")
    }
    val acceptedInventory = davCalendarKeepReviewInventory(
        binding, resourceId, inventory
    )
    val review = reviewDavDeviceCalendarLocalResource(
        binding, resourceId, acceptedInventory, originals, retainedEchoIds.toSet()
    )
    // single throws unless exactly one reviewed event lacks original_id, meaning exactly one
    // master. A master that is marked deleted fails as "membership".
    if (review.events.single { it.baseline.event["original_id"].isNullOrEmpty() }.deleted) {
        unavailable("membership")
    }
    return review
}

/**
 * The projection is built only when the reference still names the review's original and
 * interpretation time zone. It is also required that the projected master, the event with no
 * originalStart, carries the same entity key as the local master. schemaVersion defaults to 2.
 */
internal suspend fun projection(
    binding: DavDeviceBinding,
    inventory: DavDeviceCalendarInventory,
    resource: CalDavResource,
    reference: CalendarOriginalReference,
    originals: CalendarOriginalDocuments,
    review: DavDeviceCalendarLocalReview,
    participants: Set<String>,
    schemaVersion: Int = 2
): DavDeviceCalendarProjection {
    davDeviceCalendarMemberIdentity(binding.source.collectionId, resource.href)
    if (
        reference.id != review.original.id ||
        reference.interpretationTimeZone != review.original.interpretationTimeZone
    ) unavailable("original_identity")
    val projection = prepareDavDeviceCalendarProjection(
        resource, originals, reference, participants, schemaVersion
    )
    validateDavCalendarCapabilities(
        binding, inventory.calendar, projection
    )
    // Both masters are found with single, so a review or projection without exactly one master
    // throws instead of picking one.
    val masterLocal = review.events.single {
        it.baseline.event["original_id"].isNullOrEmpty()
    }
    val master = projection.events.single { it.originalStart == null }
    if (master.entityKey != masterLocal.mapping.entityKey) unavailable("membership")
    return projection
}

fun captureDavCalendarKeptFrames(
    binding: DavDeviceBinding,
    review: DavDeviceCalendarLocalReview,
    inventory: DavDeviceCalendarInventory,
    accepted: DavDeviceCalendarKeptSnapshot? = null,
    allowAbsentMaster: Boolean = false
): Map<String, DavDeviceCalendarKeptFrame> {
    // Lookups use getValue, so a reviewed row id that is absent from the inventory throws
    // NoSuchElementException.
    val rowsById = inventory.events.associateBy { it.id }
    val frames = review.events.mapNotNull { event ->
        event.current?.let {
            event.mapping.entityKey to davCalendarKeptFrame(inventory, rowsById.getValue(it.id))
        }
    }.toMap().toMutableMap()
    val master = review.events.single {
        it.baseline.event["original_id"].isNullOrEmpty()
    }.current
    // Without a current local master, frames are returned only if the caller allows it and no
    // unmapped rows need a master to be keyed against.
    if (master == null) {
        if (!allowAbsentMaster || review.unmappedRows.isNotEmpty()) {
            unavailable("native_parent_missing")
        }
        return frames
    }
    // Members of the accepted snapshot. With no snapshot the map is empty, and every unmapped row
    // is keyed from the master.
    val archived = accepted?.let { davCalendarKeptMembers(binding, it) }.orEmpty()
    var nativeMaster: CalendarOriginalDocument? = null
    review.unmappedRows.forEach { row ->
        val archivedBinding = archived.entries.singleOrNull {
            it.value.providerId == row.id.toString()
        }
        val memberKey = if (archivedBinding != null) {
            val archivedFrame = requireNotNull(archivedBinding.value.accepted)
            // A row that reuses an archived provider id must still hold the archived value in
            // every native identity field; any difference fails as "native_identity".
            davCalendarNativeIdentityFields.forEach { field ->
                if (row[field] != archivedFrame.values[field]) {
                    unavailable("native_identity")
                }
            }
            archivedBinding.key
        } else {
            val key = davCalendarNativeOccurrenceKey(master, row)
            // Only a key unknown to both the review and the archive has to be proven as an
            // occurrence. The master's recurrence is built on first need and cached in
            // nativeMaster for later rows.
            if (
                review.events.none { it.mapping.entityKey == key } &&
                key !in archived
            ) {
                val recurrence = nativeMaster ?: davCalendarKeptNativeRecurrence(
                    master, review.original
                ).also { nativeMaster = it }
                proveDavCalendarKeptNativeOccurrence(recurrence, row)
            }
            key
        }
        // An unmapped row may take over only a key whose existing frame has deleted set to "1". A
        // live frame under that key, or one already holding this same _id, fails as "membership".
        if (memberKey in frames && frames.getValue(memberKey).values["deleted"] != "1") {
            unavailable("membership")
        }
        val currentId = frames[memberKey]?.values?.get("_id")
        if (currentId == row.id.toString()) unavailable("membership")
        // The row's frame replaces the deleted frame under the same key.
        frames[memberKey] = davCalendarKeptFrame(inventory, rowsById.getValue(row.id))
    }
    return frames
}

/**
 * Keeps child rows whose event_id equals the event row id as a string, then drops _id and
 * event_id, so frames compare by content rather than by provider row ids.
 */
private fun davCalendarKeptFrameChildren(
    row: DavDeviceCalendarRow,
    rows: List<DavDeviceCalendarRow>
): List<Map<String, String?>> = rows.filter { it["event_id"] == row.id.toString() }
    .map { (it.values - setOf("_id", "event_id")).toMap() }

fun davCalendarKeptFrame(
    inventory: DavDeviceCalendarInventory,
    row: DavDeviceCalendarRow
) = DavDeviceCalendarKeptFrame(
    row.values.toMap(),
    davCalendarKeptFrameChildren(row, inventory.attendees),
    davCalendarKeptFrameChildren(row, inventory.reminders),
    davCalendarKeptFrameChildren(row, inventory.extendedProperties)
)

/**
 * Baseline children are used as they stand, without filtering by event_id; they only lose their
 * _id and event_id.
 */
fun davCalendarKeptFrame(before: DavDeviceCalendarNativeBaseline) =
    DavDeviceCalendarKeptFrame(
        before.event.values,
        davCalendarKeptFrameChildrenOf(before.attendees),
        davCalendarKeptFrameChildrenOf(before.reminders),
        davCalendarKeptFrameChildrenOf(before.properties)
    )

private fun davCalendarKeptFrameChildrenOf(
    rows: List<DavDeviceCalendarRow>
): List<Map<String, String?>> = rows.map { it.values - setOf("_id", "event_id") }

/**
 * Each row gains attendeeIdentity and attendeeIdNamespace set to null when it lacks them. A row
 * that already holds them keeps its own values, because the right-hand map wins in +.
 */
fun davCalendarKeptProviderAttendees(
    rows: List<Map<String, String?>>
): List<Map<String, String?>> = rows.map {
    mapOf("attendeeIdentity" to null, "attendeeIdNamespace" to null) + it
}

fun davCalendarKeptRemoteFrames(
    binding: DavDeviceBinding,
    inventory: DavDeviceCalendarInventory,
    projection: DavDeviceCalendarProjection
): Map<String, DavDeviceCalendarKeptFrame> = davCalendarKeptRemoteFrames(
    binding, inventory, projection.events
)

/**
 * Produces one frame per projected event, with values and attendees rendered for the configured
 * owner, reminders copied and properties always empty. If two events share an entity key,
 * associate keeps the last.
 */
fun davCalendarKeptRemoteFrames(
    binding: DavDeviceBinding,
    inventory: DavDeviceCalendarInventory,
    events: List<DavDeviceProjectedCalendarEvent>
): Map<String, DavDeviceCalendarKeptFrame> {
    val owner = davCalendarConfiguredSetup(binding, inventory.calendar).owner(binding)
    return events.associate { event ->
        event.entityKey to DavDeviceCalendarKeptFrame(
            davCalendarNativeValues(event, owner).toMap(),
            davCalendarNativeAttendees(event, owner).map { it.toMap() },
            event.reminders.map { it.toMap() }, emptyList()
        )
    }
}

/**
 * Examples: "dtstart" maps to "time" and "hasAlarm" maps to "reminders". A field in no group is
 * its own unit, so "title" maps to "title".
 */
fun davCalendarKeptUnit(field: String) = when (field) {
    in timeFields -> "time"
    in recurrenceFields -> "recurrence"
    in participantFields, "hasAttendeeData" -> "participants"
    "hasAlarm" -> "reminders"
    "hasExtendedProperties" -> "properties"
    else -> field
}

/**
 * Reverse of davCalendarKeptUnit. The "reminders" and "properties" sets also hold the child-list
 * names that davCalendarKeptChangedFields reports.
 */
fun davCalendarKeptUnitFields(group: String): Set<String> = when (group) {
    "time" -> timeFields
    "recurrence" -> recurrenceFields
    "participants" -> participantFields + "hasAttendeeData"
    "reminders" -> setOf("reminders", "hasAlarm")
    "properties" -> setOf("properties", "hasExtendedProperties")
    else -> setOf(group)
}

// Order-independent signature of child rows; attendee e-mails compare case-insensitively.
private fun childSignature(rows: List<Map<String, String?>>) = rows.map { row ->
    encodeDavCalendarValues(row.mapValues { (field, value) ->
        if (field == "attendeeEmail") value?.lowercase(Locale.ROOT) else value
    })
}.sorted()

/**
 * A field present in only one frame is compared against null. Child-list changes appear under the
 * names "attendees", "reminders" and "properties".
 */
fun davCalendarKeptChangedFields(
    before: DavDeviceCalendarKeptFrame,
    after: DavDeviceCalendarKeptFrame
): Set<String> = buildSet {
    for (field in (before.values.keys + after.values.keys) - ignoredFields) {
        if (!davCalendarKeptFieldEquivalent(field, before, after)) add(field)
    }
    if (childSignature(before.attendees) != childSignature(after.attendees)) {
        add("attendees")
    }
    if (childSignature(before.reminders) != childSignature(after.reminders)) {
        add("reminders")
    }
    if (childSignature(before.properties) != childSignature(after.properties)) {
        add("properties")
    }
}

/**
 * Only non-ignored fields whose unit is the group are checked, so for group "time" two frames that
 * differ only in "title" count as equivalent.
 */
fun davCalendarKeptUnitEquivalent(
    group: String,
    first: DavDeviceCalendarKeptFrame,
    second: DavDeviceCalendarKeptFrame
): Boolean {
    val fields = (first.values.keys + second.values.keys)
        .filter { it !in ignoredFields && davCalendarKeptUnit(it) == group }
    if (!fields.all { davCalendarKeptFieldEquivalent(it, first, second) }) {
        return false
    }
    return when (group) {
        "participants" -> childSignature(first.attendees) ==
            childSignature(second.attendees)
        "reminders" -> childSignature(first.reminders) ==
            childSignature(second.reminders)
        "properties" -> childSignature(first.properties) ==
            childSignature(second.properties)
        else -> true
    }
}

fun davCalendarKeptFieldEquivalent(
    field: String,
    first: DavDeviceCalendarKeptFrame,
    second: DavDeviceCalendarKeptFrame
): Boolean {
    // Raw equality settles a date field only when allDay and eventTimezone also agree, because the
    // same stored value can denote another moment under a different zone or all-day flag.
    if (
        first.values[field] == second.values[field] &&
        (
            field !in davCalendarNativeDateFields || (
                first.values["allDay"] == second.values["allDay"] &&
                    first.values["eventTimezone"] == second.values["eventTimezone"]
                )
        )
    ) return true
    // Otherwise both sides are normalized first, and the native comparison decides.
    return davCalendarNativeValueEquivalent(
        field,
        davCalendarKeptComparableValue(field, first),
        davCalendarKeptComparableValue(field, second)
    )
}

fun davCalendarKeptComparableValue(
    field: String,
    frame: DavDeviceCalendarKeptFrame
): String? {
    val value = frame.values[field]
    // Date values are normalized using allDay == "1" and the eventTimezone, or an empty zone if it
    // is missing. A value that fails to normalize is compared raw.
    return if (field in davCalendarNativeDateFields && !value.isNullOrEmpty()) {
        try {
            normalizeDavCalendarCreationDates(
                value,
                frame.values["allDay"] == "1",
                frame.values["eventTimezone"].orEmpty()
            )
        } catch (e: Exception) {
            value
        }
    } else {
        value
    }
}

/**
 * True when a date field's stored value is unchanged but allDay or eventTimezone changed, so the
 * same value now reads differently. It is false when either frame is null or the field is not a
 * date field.
 */
internal fun davCalendarKeptImplicitDateChange(
    field: String,
    before: DavDeviceCalendarKeptFrame?,
    after: DavDeviceCalendarKeptFrame?
) = field in davCalendarNativeDateFields &&
    before != null && after != null &&
    before.values[field] == after.values[field] &&
    (
        before.values["allDay"] != after.values["allDay"] ||
            before.values["eventTimezone"] != after.values["eventTimezone"]
    )
