package de.teltedex.caldavmail.domain

/**
 * Publishes the current events of a calendar source (a device calendar once per device) under the
 * publication prepared for it, with the origin other devices read from the feed.
 */
suspend fun MorgaCloudController.publishExistingCalendar(
    sourceId: String,
    name: String,
    deviceScoped: Boolean,
    separate: Boolean,
    loadSnapshot: suspend () -> List<CalendarEvent>,
): TeamCalendarSummary {
    val (session, key) = teamAccess()
    val target = findCalendarPublication(session, key, sourceId, deviceScoped)
    return service.publishExistingCalendar(
        session, key, target, name, loadSnapshot(), separate, publicationSourceOrigin(session, sourceId),
    )
}
