package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.TeamCalendarCrypto

/**
 * Same shape as sharing by address, but names the recipient by contact id and forwards the public
 * key the caller expects for that contact.
 */
internal suspend fun MorgaCloudClient.shareTeamCalendarWithContact(
    session: MorgaCloudSession,
    masterKey: String,
    collectionId: String,
    contactId: String,
    expectedContactPublicKey: String,
    role: TeamCalendarRole,
    buffers: CalendarShareTimeBuffers?,
): TeamCalendarSharing = AndroidMorgaCloudService.client.shareTeamCalendarWithContact(
    session.accessToken,
    session.userId,
    masterKey,
    collectionId,
    contactId,
    expectedContactPublicKey,
    role.wire,
    buffers?.let { TeamCalendarCrypto.ShareBuffers(it.beforeMinutes, it.afterMinutes) },
).toDomain()
