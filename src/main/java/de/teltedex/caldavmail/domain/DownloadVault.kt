package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AndroidMorgaCloudService.downloadVault(session: MorgaCloudSession): MorgaRemoteVault? =
    withContext(Dispatchers.IO) {
        // A null vault from the client is returned as null, without conversion.
        client.getVault(session.accessToken)?.toDomain()
    }
