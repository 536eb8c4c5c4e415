/*
 * Forwards team original changes with a required source change and optional metadata unchanged to
 * the shared AndroidMorgaCloudService client, returning its String result.
 */
package de.teltedex.caldavmail.domain

suspend fun encryptTeamOriginalChanges(
    session: MorgaCloudSession,
    key: String,
    snapshot: MorgaTeamOriginalSnapshot,
    changes: List<MorgaDavTeamChange>,
    source: MorgaDavTeamChange,
    metadata: TeamCalendarMetadataChange? = null,
): String = AndroidMorgaCloudService.client.encryptTeamOriginalChanges(
    session,
    key,
    snapshot,
    changes,
    source,
    metadata,
)
