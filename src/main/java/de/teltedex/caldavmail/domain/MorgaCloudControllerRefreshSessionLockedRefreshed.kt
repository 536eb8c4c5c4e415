/*
 * Refreshes a session via the prepared-token path when a token exists, else via the legacy path.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.coroutineScope

internal suspend fun MorgaCloudController.refreshSessionLocked(session: MorgaCloudSession): MorgaCloudSession {
    val refreshed = coroutineScope {
        // The service is asked only when the stored token is empty; a null reply counts as empty.
        val preparedRefresh = session.preparedRefreshToken.ifEmpty {
            service.prepareRefreshToken().orEmpty()
        }
        // Without a prepared refresh token the legacy refresh is used.
        if (preparedRefresh.isNotEmpty()) refreshPreparedSession(session, preparedRefresh)
        else refreshLegacySession(session)
    }
    return refreshed
}
