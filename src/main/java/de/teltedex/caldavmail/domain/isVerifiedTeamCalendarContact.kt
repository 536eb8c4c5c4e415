/*
 * Asks AndroidMorgaCloudService.client whether an email is a verified team calendar contact for a
 * key, passing only the session's access token and user id.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal suspend fun MorgaCloudClient.isVerifiedTeamCalendarContact(session: MorgaCloudSession, key: String, email: String): Boolean =
    AndroidMorgaCloudService.client.isVerifiedTeamCalendarContact(session.accessToken, session.userId, key, email)
