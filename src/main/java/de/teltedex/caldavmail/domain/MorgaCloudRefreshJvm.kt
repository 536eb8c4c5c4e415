/*
 * Refreshes a cloud session's tokens on the IO dispatcher and keeps all other session fields.
 * Client failures are turned into the domain's refresh errors.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.refreshMorgaSession(session: MorgaCloudSession): MorgaCloudSession =
    withContext(Dispatchers.IO) {
        try {
            // A non-empty prepared token selects the two-token refresh call.
            val refreshed = if (session.preparedRefreshToken.isEmpty()) {
                refresh(session.refreshToken)
            } else {
                refreshPrepared(session.refreshToken, session.preparedRefreshToken)
            }

            session.copy(
                accessToken = refreshed.accessToken,
                refreshToken = refreshed.refreshToken,
                accessExpiresAtEpochMillis = refreshed.accessExpiresAtEpochMillis,
                refreshExpiresAtEpochMillis = refreshed.refreshExpiresAtEpochMillis,
            )
        } catch (e: MorgaCloudClient.RefreshNotSentException) {
            throw CloudRefreshNotSent(e)
        } catch (e: MorgaCloudClient.HttpException) {
            // Only a 401 with this error code requires a new sign-in; other HTTP failures
            // propagate unchanged.
            if (e.status == 401 && e.errorCode == "invalid_refresh_token") throw CloudSignInRequired(e)
            throw e
        }
    }
