/*
 * Looks up a team calendar contact's status string by email on the IO dispatcher, sending only the
 * session's access token and not its user id.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.teamCalendarContactStatus(
    session: MorgaCloudSession,
    email: String,
): String = withContext(Dispatchers.IO) {
    AndroidMorgaCloudService.client.teamCalendarContactStatus(session.accessToken, email)
}
