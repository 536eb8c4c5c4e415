/*
 * Reads a team's originals snapshot through AndroidMorgaCloudService.client, passing the whole
 * session, the master key and the team id.
 */
package de.teltedex.caldavmail.domain

private suspend fun readTeamOriginalsSnapshot(
    session: MorgaCloudSession,
    teamMasterKey: String,
    teamId: String,
): MorgaTeamOriginalSnapshot = AndroidMorgaCloudService.client.readTeamOriginals(
    session,
    teamMasterKey,
    teamId,
)
