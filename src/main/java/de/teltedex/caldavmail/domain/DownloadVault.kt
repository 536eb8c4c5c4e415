/*
 * Downloads the session's vault on the IO dispatcher; a null client result stays null and is not
 * converted.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.downloadVault(session: MorgaCloudSession): MorgaRemoteVault? =
    withContext(Dispatchers.IO) {
        getVault(session.accessToken)?.toDomain()
    }
