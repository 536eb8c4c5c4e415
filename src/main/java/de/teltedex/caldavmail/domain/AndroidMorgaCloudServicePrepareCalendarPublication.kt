/*
 * Derives a publication id from session, key and sourceId, then reads that id's server state and
 * packs the id, revision and digest into a target.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal fun MorgaCloudClient.prepareCalendarPublication(
    session: MorgaCloudSession,
    key: String,
    sourceId: String,
): CalendarPublicationTarget {
    val id = AndroidMorgaCloudService.calendarPublicationId(session, key, sourceId)
    val state = getPublicationState(session.accessToken, session.userId, id)
    // publishExistingCalendar uses this revision and digest when it publishes.
    return CalendarPublicationTarget(id, state.revision(), state.digest())
}
