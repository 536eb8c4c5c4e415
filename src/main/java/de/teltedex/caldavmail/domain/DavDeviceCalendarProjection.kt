/*
 * Holds one remote calendar resource's projected events and participant addresses, with
 * schemaVersion defaulting to 2.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarProjection(
    val resourceId: String,
    val remoteVersion: String,
    val original: CalendarOriginalReference,
    val participantAddresses: Set<String>,
    val events: List<DavDeviceProjectedCalendarEvent>,
    val schemaVersion: Int = 2
)
