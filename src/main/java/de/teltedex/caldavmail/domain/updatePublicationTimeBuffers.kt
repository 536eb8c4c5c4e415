/*
 * Writes new time buffers onto a publication event: the first overload fetches the session and
 * key, and the second checks ownership, finds the matching record and sends its re-encoded copy.
 */
package de.teltedex.caldavmail.domain

/** The viewed event's buffers, written with the signed-in session and the vault key. */
internal suspend fun MorgaCloudController.updatePublicationTimeBuffers(
    feed: TeamCalendarFeed,
    event: CalendarEvent,
    buffers: CalendarEventTimeBuffers,
) = teamAccess().let { (session, key) -> updatePublicationTimeBuffers(session, key, feed, event, buffers) }

internal suspend fun MorgaCloudController.updatePublicationTimeBuffers(
    session: MorgaCloudSession,
    key: String,
    feed: TeamCalendarFeed,
    event: CalendarEvent,
    buffers: CalendarEventTimeBuffers,
) {
    // Only a verified publication owned by the session's user may be written.
    require(feed.kind == "publication" && feed.role == "owner" && !feed.unverified &&
        feed.ownerId == session.userId)
    require(event.calendarId == feed.sourceId)
    // The event's etag must equal the record revision as text; otherwise the grid is stale and a
    // conflict is thrown.
    val record = feed.records
        .singleOrNull { it.id == event.resourceId && it.revision.toString() == event.etag }
        ?: throw CalendarGridConflict()
    val original = feed.detailEvent(record)
    val encoded = encodeTeamCalendarEvent(
        feed.id,
        record.id,
        original.copy(teamTimeBuffers = buffers),
    )
    service.writePublicationTimeBuffers(
        session,
        key,
        feed.id,
        record.id,
        record.revision,
        encoded.first,
        encoded.second,
    )
}
