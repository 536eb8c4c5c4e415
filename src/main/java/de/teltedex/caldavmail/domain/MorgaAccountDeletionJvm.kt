/*
 * Deletes a Morga cloud account on the IO dispatcher, turning HTTP failures into domain
 * exceptions.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.deleteMorgaAccount(
    session: MorgaCloudSession,
    password: String,
): Boolean = withContext(Dispatchers.IO) {
    try {
        deleteAccount(session.accessToken, password)
    } catch (failure: MorgaCloudClient.HttpException) {
        when (failure.status) {
            // A 401 means the session must be signed in again. Other statuses keep the server's
            // error code.
            401 -> throw CloudSignInRequired(failure)
            else -> throw MorgaAccountDeletionFailure(failure.errorCode, failure)
        }
    }
}
