/*
 * Writes a hosted DAV team file by forwarding every argument unchanged to the overload that takes
 * the shared cloud client.
 */
package de.teltedex.caldavmail.domain

suspend fun putHostedDavTeamFile(
    session: MorgaCloudSession,
    collectionId: String,
    epoch: Long,
    teamId: String,
    teamEpoch: Long,
    cipher: MorgaVaultCipher,
) {
    putHostedDavTeamFile(AndroidMorgaCloudService.client, session, collectionId, epoch, teamId, teamEpoch, cipher)
}
