package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.TeamCalendarCrypto

/**
 * The identity key the caller expects for the recipient is forwarded with the address; role is
 * required, while null buffers stay null.
 */
internal suspend fun MorgaCloudClient.shareTeamCalendarByAddress(
    session: MorgaCloudSession,
    masterKey: String,
    collectionId: String,
    recipient: String,
    expectedRecipientIdentityKey: String,
    role: TeamCalendarRole,
    buffers: CalendarShareTimeBuffers?,
): TeamCalendarSharing = AndroidMorgaCloudService.client.shareTeamCalendarByAddress(
    session.accessToken,
    session.userId,
    masterKey,
    collectionId,
    recipient,
    expectedRecipientIdentityKey,
    role.wire,
    buffers?.let { TeamCalendarCrypto.ShareBuffers(it.beforeMinutes, it.afterMinutes) },
).toDomain()
