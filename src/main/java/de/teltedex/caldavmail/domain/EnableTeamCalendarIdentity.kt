/*
 * Enables a team calendar identity for the session's user with the vault key on the IO dispatcher,
 * and returns the client's string.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.enableTeamCalendarIdentity(session: MorgaCloudSession, vaultKey: String): String =
    withContext(Dispatchers.IO) {
        enableTeamCalendarIdentity(session.accessToken, session.userId, vaultKey)
    }
