package de.teltedex.caldavmail.domain

internal fun AndroidMorgaCloudService.prepareCalendarPublication(
    session: MorgaCloudSession,
    key: String,
    sourceId: String,
): CalendarPublicationTarget {
    val id = calendarPublicationId(session, key, sourceId)
    val state = client.getPublicationState(session.accessToken, session.userId, id)
    // Revision and digest are captured now so publishExistingCalendar can send them back
    // unchanged.
    return CalendarPublicationTarget(id, state.revision(), state.digest())
}
