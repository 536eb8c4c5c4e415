/*
 * Fetches a team calendar contact by session, key and email on the IO dispatcher, then maps the
 * protocol result into the domain contact type.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.teamCalendarContact(
    session: MorgaCloudSession,
    key: String,
    email: String,
): TeamCalendarContact = withContext(Dispatchers.IO) {
    val contact = AndroidMorgaCloudService.client.teamCalendarContact(
        session.accessToken,
        session.userId,
        key,
        email,
    )
    // Only the status and replacement fingerprint are read from the protocol result, each through
    // its accessor; nothing else from it is kept.
    TeamCalendarContact(
        status = contact.status(),
        replacementFingerprint = contact.replacementFingerprint(),
    )
}
