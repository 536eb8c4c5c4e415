package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AndroidMorgaCloudService.updateVault(
    session: MorgaCloudSession,
    expectedRevision: Long,
    cipher: MorgaVaultCipher,
): Long = withContext(Dispatchers.IO) {
    // Forwards expectedRevision as given and returns the client's Long unchanged.
    AndroidMorgaCloudService.client.updateVault(session.accessToken, expectedRevision, cipher.toProtocol())
}
