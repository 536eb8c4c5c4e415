/*
 * Forwards the hosted DAV team changes, the snapshot, an optional source change and optional
 * metadata unchanged to the shared AndroidMorgaCloudService client, returning its String result.
 */
package de.teltedex.caldavmail.domain

suspend fun encryptHostedDavTeamChanges(
    session: MorgaCloudSession,
    key: String,
    snapshot: MorgaDavTeamSnapshot,
    changes: List<MorgaDavTeamChange>,
    source: MorgaDavTeamChange? = null,
    metadata: TeamCalendarMetadataChange? = null,
): String = AndroidMorgaCloudService.client.encryptHostedDavTeamChanges(
    session,
    key,
    snapshot,
    changes,
    source,
    metadata,
)
