/*
 * Records what an original write for a team produced: revision, key epoch, metadata revision and
 * applied entries.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarOriginalWriteReceipt(
    val teamId: String,
    val revision: Long,
    val keyEpoch: Long,
    val metadataRevision: Long,
    val applied: List<MorgaDavTeamApplied>,
)
