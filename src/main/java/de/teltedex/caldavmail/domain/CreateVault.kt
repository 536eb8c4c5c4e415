package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AndroidMorgaCloudService.createVault(session: MorgaCloudSession, prepared: MorgaPreparedVault): Long =
    withContext(Dispatchers.IO) {
        // The prepared vault is converted to its protocol form before sending.
        client.createVault(session.accessToken, prepared.toProtocol())
    }
