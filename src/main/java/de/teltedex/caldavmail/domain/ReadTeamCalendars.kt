/*
 * Fetches team calendar feeds for the given ids through the receiver client, passing the session's
 * token and user id, and maps each feed to its domain form.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal suspend fun MorgaCloudClient.readTeamCalendars(
    session: MorgaCloudSession,
    key: String,
    ids: List<String>,
    selected: List<String>,
): List<TeamCalendarFeed> {
    return this
        .readTeamCalendars(session.accessToken, session.userId, key, ids, selected)
        .map { feed -> feed.toDomainFeed() }
}
