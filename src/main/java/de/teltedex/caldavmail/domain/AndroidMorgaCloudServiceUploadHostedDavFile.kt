/*
 * Moves a hosted DAV file upload onto the IO dispatcher and returns nothing to the caller.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AndroidMorgaCloudService.uploadHostedDavFile(
    session: MorgaCloudSession,
    query: Map<String, String>,
    cipher: MorgaVaultCipher,
) {
    withContext(Dispatchers.IO) {
        // Delegates to the overload that takes the client explicitly, passing the shared client
        // along with the session, query map and cipher unchanged.
        uploadHostedDavFile(
            AndroidMorgaCloudService.client,
            session,
            query,
            cipher,
        )
    }
}
