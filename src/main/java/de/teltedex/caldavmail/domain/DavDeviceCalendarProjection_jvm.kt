/*
 * Checks that a DAV calendar resource has a usable address and version, and turns a stored
 * calendar document into device-calendar events. AndroidCalendarProjection does the projection.
 * Each resulting event is copied into a DavDeviceProjectedCalendarEvent, with its attendees and
 * reminders flattened into string-keyed maps. A projection Unsupported failure is rethrown as a
 * domain exception that keeps its code.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.AndroidCalendarProjection
import de.teltedex.caldavmail.protocol.CalDavEntityTag
import java.net.URI

/**
 * The href must parse as a URI with scheme http or https, a non-empty host, no user info and no
 * fragment, and the etag must yield an identity. Any breach fails through require, and an
 * unparsable href already throws from the URI constructor.
 */
internal fun validateDavDeviceCalendarResource(resource: CalDavResource) {
    val href = URI(resource.href)
    require(href.scheme in setOf("http", "https") && !href.host.isNullOrEmpty() && href.rawUserInfo == null && href.rawFragment == null)
    require(CalDavEntityTag.identity(resource.etag) != null) { "Für die DAV-Ressource fehlt eine sichere Version." }
}
internal fun projectDavDeviceCalendarDocument(
    document: CalendarOriginalDocument,
    ownAddresses: Set<String>,
    schemaVersion: Int = 2,
): List<DavDeviceProjectedCalendarEvent> {
    // Only versions 1 and 2 are accepted. Version 2, the default, passes true as the last
    // projection argument, and version 1 passes false.
    require(schemaVersion in 1..2)
    try {
        return AndroidCalendarProjection
            .project(
                document.text,
                document.reference.interpretationTimeZone,
                ownAddresses,
                schemaVersion >= 2
            )
            .events()
            .map { event ->
                val original = event.original()
                DavDeviceProjectedCalendarEvent(
                    originalComponent = CalendarOriginalComponent(
                        original.uid(),
                        original.recurrenceId(),
                        original.valueType(),
                        original.timeZone()
                    ),
                    originalStart = event.originalStart(),
                    values = event.values().toMap(),
                    attendees = event.attendees().map {
                        // Relationship, type and status are stored as their toString text, so
                        // every value in the map is a string or whatever email() and name()
                        // return.
                        mapOf(
                            "attendeeEmail" to it.email(),
                            "attendeeName" to it.name(),
                            "attendeeRelationship" to it.relationship().toString(),
                            "attendeeType" to it.type().toString(),
                            "attendeeStatus" to it.status().toString()
                        )
                    },
                    reminders = event.reminders().map {
                        mapOf("minutes" to it.minutes().toString(), "method" to it.method().toString())
                    }
                )
            }
    } catch (unsupported: AndroidCalendarProjection.Unsupported) {
        // Only Unsupported is translated. Any other exception from projection or mapping
        // propagates unchanged.
        throw DavDeviceCalendarProjectionUnsupported(unsupported.code())
    }
}
