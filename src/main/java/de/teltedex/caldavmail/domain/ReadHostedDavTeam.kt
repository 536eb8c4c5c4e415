/*
 * Reads a hosted DAV team snapshot by delegating to the overload that takes the shared cloud
 * client.
 */
package de.teltedex.caldavmail.domain

suspend fun readHostedDavTeam(
    session: MorgaCloudSession,
    key: String,
    collectionId: String,
    epoch: Long,
    teamId: String,
): MorgaDavTeamSnapshot {
    return readHostedDavTeam(AndroidMorgaCloudService.client, session, key, collectionId, epoch, teamId)
}
