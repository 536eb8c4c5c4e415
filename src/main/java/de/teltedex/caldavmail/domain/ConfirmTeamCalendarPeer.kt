/*
 * Confirms a team calendar peer for the session's user on the IO dispatcher.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.confirmTeamCalendarPeer(session: MorgaCloudSession, vaultKey: String, code: String, calendarId: String) {
    withContext(Dispatchers.IO) {
        // The different arity selects another overload, so this call does not recurse.
        confirmTeamCalendarPeer(session.accessToken, session.userId, vaultKey, code, calendarId)
    }
}
