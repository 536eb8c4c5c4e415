package de.teltedex.caldavmail.domain

/**
 * Who shares the publication of one calendar source. A source only this app holds ([morgaOnly]:
 * its own and device calendars) is published per device when it is a device calendar; a source not
 * published yet has no members.
 */
suspend fun MorgaCloudController.calendarPublicationSharing(sourceCalendarId: String, morgaOnly: Boolean): TeamCalendarSharing {
    val target = calendarPublicationTarget(sourceCalendarId, morgaOnly && sourceCalendarId.isDeviceCalendarSource())
    return if (target.isPublished) teamCalendarSharing(target.id) else TeamCalendarSharing(emptyList(), false, null, 0)
}
