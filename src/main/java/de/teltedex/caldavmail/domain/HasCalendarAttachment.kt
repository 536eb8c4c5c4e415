/*
 * Returns the shared client's Boolean answer for the attachment id, sending only the session's
 * access token from the session.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal suspend fun MorgaCloudClient.hasCalendarAttachment(
    session: MorgaCloudSession,
    id: String,
): Boolean =
    AndroidMorgaCloudService.client.hasCalendarAttachment(
        session.accessToken,
        id,
    )
