/*
 * Pairs a CalDAV resource with a calendar original reference.
 */
package de.teltedex.caldavmail.domain

class DavCalendarFollowingServerOriginal(
    val resource: CalDavResource,
    val original: CalendarOriginalReference,
)
