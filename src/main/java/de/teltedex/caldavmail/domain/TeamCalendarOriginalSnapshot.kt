/*
 * Exposes a team calendar's owner, role, key epoch, two revisions, rotation flag, records, and
 * nullable metadata and buffers.
 */
package de.teltedex.caldavmail.domain

interface TeamCalendarOriginalSnapshot {
    val teamId: String
    val ownerId: String
    val role: String
    val keyEpoch: Long
    val revision: Long
    val bufferRevision: Long
    val rotationRequired: Boolean
    val metadata: TeamCalendarProtectedMetadata?
    val records: List<MorgaDavTeamRecord>
    val detailsBuffers: CalendarShareTimeBuffers?
    val busyBuffers: CalendarShareTimeBuffers?
}
