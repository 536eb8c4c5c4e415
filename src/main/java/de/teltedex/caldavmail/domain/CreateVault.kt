/*
 * Uploads a prepared vault on the IO dispatcher after converting it to protocol form, and returns
 * the client's Long result.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.createVault(session: MorgaCloudSession, prepared: MorgaPreparedVault): Long =
    withContext(Dispatchers.IO) {
        createVault(session.accessToken, prepared.toProtocol())
    }
