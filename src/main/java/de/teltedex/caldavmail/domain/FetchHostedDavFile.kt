/*
 * Downloads a hosted DAV file through the service's client on the IO dispatcher, passing the query
 * map unchanged.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AndroidMorgaCloudService.downloadHostedDavFile(
    session: MorgaCloudSession,
    query: Map<String, String>
): MorgaVaultCipher = withContext(Dispatchers.IO) {
    client.downloadHostedDavFile(session, query)
}
