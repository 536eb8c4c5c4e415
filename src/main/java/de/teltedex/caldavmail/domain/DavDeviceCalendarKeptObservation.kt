/*
 * Holds what was seen when a kept request was observed, so confirmation can detect later changes.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarKeptObservation(
    val binding: DavDeviceBinding,
    val requestId: String,
    val inventory: DavDeviceCalendarInventory,
    val resource: CalDavResource,
    val reference: CalendarOriginalReference,
    val transfer: DavDeviceCalendarKeptTransfer,
    val server: DavDeviceCalendarKeptServer,
)
