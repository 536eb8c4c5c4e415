/*
 * Turns a stored CalDAV calendar original into device calendar rows and compares such projections.
 * prepareDavDeviceCalendarProjection validates the reference and resource, loads the original and
 * requires it to match the resource body. It then projects the original and checks component
 * coverage, unique entity keys, absent reserved columns and size limits before wrapping the
 * result. Events are keyed by davCalendarOccurrenceEntityKey values, and
 * davCalendarSameNativeProjection compares two event lists by those keys.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun davCalendarOccurrenceEntityKey(
    uid: String,
    allDay: Boolean,
    originalStart: Long?,
): String {
    // Master events get an empty last part; for example uid "a", not all-day, originalStart 1000
    // encodes the parts "a", "INSTANT", "1000".
    return CollectionFields.encode(
        "dav-calendar-entity-v1",
        uid,
        when {
            originalStart == null -> "MASTER"
            allDay -> "DATE"
            else -> "INSTANT"
        },
        originalStart?.toString().orEmpty(),
    )
}

fun davCalendarSameNativeProjection(
    wanted: List<DavDeviceProjectedCalendarEvent>,
    received: List<DavDeviceProjectedCalendarEvent>,
): Boolean {
    val expected = wanted.associateBy(DavDeviceProjectedCalendarEvent::entityKey)
    val actual = received.associateBy(DavDeviceProjectedCalendarEvent::entityKey)
    // associateBy keeps only the last event per key, so a smaller map means duplicate keys, which
    // count as a mismatch.
    if (expected.size != wanted.size || actual.size != received.size || actual.keys != expected.keys) {
        return false
    }
    return expected.all { (key, wantedEvent) ->
        val accountedEvent = actual.getValue(key)
        // The union of value keys means a column present on one side only is still compared,
        // against null.
        wantedEvent.values.keys.plus(accountedEvent.values.keys).all { valueKey ->
            davCalendarNativeValueEquivalent(
                valueKey,
                wantedEvent.values[valueKey],
                accountedEvent.values[valueKey],
            )
        } &&
            encodeDavCalendarChildren(wantedEvent.attendees) ==
            encodeDavCalendarChildren(accountedEvent.attendees) &&
            encodeDavCalendarChildren(wantedEvent.reminders) ==
            encodeDavCalendarChildren(accountedEvent.reminders)
    }
}

suspend fun prepareDavDeviceCalendarProjection(
    resource: CalDavResource,
    originals: CalendarOriginalDocuments,
    reference: CalendarOriginalReference,
    ownAddresses: Set<String>,
    schemaVersion: Int = 2,
): DavDeviceCalendarProjection = withContext(Dispatchers.Default) {
    reference.validate()
    require(reference.interpretationTimeZone.isNotBlank()) {
        "Der Zeitzonenkontext des Kalenderoriginals fehlt."
    }
    validateDavDeviceCalendarResource(resource)
    val original = originals.load(reference)
    // Projection reads the saved original, so its text must be exactly the body the resource
    // carries.
    require(original.text == resource.icalendar) {
        "Die DAV-Ressource stimmt nicht mit dem gesicherten Original überein."
    }
    val addresses = ownAddresses.asSequence()
        .map(String::trim)
        .filter(String::isNotEmpty)
        .toSet()
    require(schemaVersion in 1..2)
    val events = projectDavDeviceCalendarDocument(
        original,
        addresses,
        schemaVersion,
    )
    // Every component of the original must be represented by at least one event, and events may
    // name no other component.
    require(
        events.isNotEmpty() && events.map { it.originalComponent }.toSet() == original.components.toSet()
    )
    require(events.map(DavDeviceProjectedCalendarEvent::entityKey).toSet().size == events.size)
    // sync_data1 bis sync_data10 sind dem Sync-Adapter vorbehalten und dürfen
    // in projizierten Zeilen nicht vorbelegt sein.
    val forbiddenKeys = setOf(
        "_id",
        "calendar_id",
        "_sync_id",
        "dirty",
        "deleted",
    ) + (1..10).map { "sync_data$it" }
    require(events.none { event -> event.values.keys.any(forbiddenKeys::contains) })
    // One base row plus one per event, attendee and reminder: two events with three attendees and
    // one reminder in total give 1 + 2 + 4 = 7.
    val rowCount = 1L + events.sumOf { event ->
        1L + event.attendees.size.toLong() + event.reminders.size.toLong()
    }
    // Sums key and value lengths in characters; null event values add nothing.
    val valueBytes = events.sumOf { event ->
        event.values.entries.sumOf { (key, value) -> key.length.toLong() + (value?.length ?: 0) } +
            event.attendees.plus(event.reminders).sumOf { row ->
                row.entries.sumOf { (key, value) -> key.length.toLong() + value.length.toLong() }
            }
    }
    if (
        rowCount > 100_000L ||
        valueBytes > 32_000_000L
    ) {
        // The resulting message is device.calendar.projection.inventory_limit.
        throw DavDeviceCalendarProjectionUnsupported("inventory_limit")
    }
    DavDeviceCalendarProjection(
        resource.href,
        resource.etag,
        reference,
        addresses,
        events,
        schemaVersion,
    )
}
