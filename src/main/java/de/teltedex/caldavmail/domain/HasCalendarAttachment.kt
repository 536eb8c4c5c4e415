package de.teltedex.caldavmail.domain

/**
 * Sends only the access token and returns the client's Boolean result unchanged.
 */
suspend fun hasCalendarAttachment(
    session: MorgaCloudSession,
    id: String,
): Boolean =
    AndroidMorgaCloudService.client.hasCalendarAttachment(
        session.accessToken,
        id,
    )
