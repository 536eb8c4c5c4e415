/*
 * Looks up a hosted DAV team file through the shared client, and a null result from the client is
 * returned unchanged.
 */
package de.teltedex.caldavmail.domain

suspend fun getHostedDavTeamFile(
    session: MorgaCloudSession,
    collectionId: String,
    epoch: Long,
    teamId: String,
    id: String,
): MorgaVaultCipher? = AndroidMorgaCloudService.client.getHostedDavTeamFile(
    session,
    collectionId,
    epoch,
    teamId,
    id,
)
