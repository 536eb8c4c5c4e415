package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.TeamCalendarCrypto

/**
 * A null expectedRole, newRole or buffers reaches the client as null rather than a default; roles
 * are sent as wire values.
 */
internal suspend fun MorgaCloudClient.setTeamCalendarMember(
    session: MorgaCloudSession,
    masterKey: String,
    collectionId: String,
    userId: String,
    expectedRole: TeamCalendarRole?,
    newRole: TeamCalendarRole?,
    buffers: CalendarShareTimeBuffers?,
): TeamCalendarSharing = AndroidMorgaCloudService.client.setTeamCalendarMember(
    session.accessToken,
    session.userId,
    masterKey,
    collectionId,
    userId,
    expectedRole?.wire,
    newRole?.wire,
    buffers?.let { TeamCalendarCrypto.ShareBuffers(it.beforeMinutes, it.afterMinutes) },
).toDomain()
