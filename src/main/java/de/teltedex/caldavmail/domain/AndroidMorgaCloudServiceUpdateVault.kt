/*
 * Sends a new vault cipher, in protocol form, together with the revision the caller expects, and
 * returns the Long revision that the client reports, on IO.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.updateVault(
    session: MorgaCloudSession,
    expectedRevision: Long,
    cipher: MorgaVaultCipher,
): Long = withContext(Dispatchers.IO) {
    AndroidMorgaCloudService.client.updateVault(session.accessToken, expectedRevision, cipher.toProtocol())
}
