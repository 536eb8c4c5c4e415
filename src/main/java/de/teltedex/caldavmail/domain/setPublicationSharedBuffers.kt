package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.TeamCalendarCrypto

/**
 * The revision passes through unchanged, and before and after minutes are copied one to one into
 * ShareBuffers.
 */
internal suspend fun MorgaCloudClient.setPublicationSharedBuffers(
    session: MorgaCloudSession,
    masterKey: String,
    collectionId: String,
    revision: Long,
    buffers: CalendarShareTimeBuffers,
): TeamCalendarSharing = AndroidMorgaCloudService.client.setPublicationSharedBuffers(
    session.accessToken,
    session.userId,
    masterKey,
    collectionId,
    revision,
    TeamCalendarCrypto.ShareBuffers(buffers.beforeMinutes, buffers.afterMinutes),
).toDomain()
