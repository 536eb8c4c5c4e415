/*
 * Packages a team-original-changes write as a suspending function that sends its session and body
 * through AndroidMorgaCloudService's client, ignoring the scope.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.CoroutineScope

private class TeamOriginalChangesBlock(
    private val session: MorgaCloudSession,
    private val body: String,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String =
        AndroidMorgaCloudService.client.writeTeamOriginalChanges(session, body)
}
