package de.teltedex.caldavmail.domain

/**
 * A team calendar's originals as a member reads them; unlike MorgaDavTeamSnapshot it keeps the
 * reader's role and the owner, since members other than the owner read it too.
 */
data class MorgaTeamOriginalSnapshot(
    override val teamId: String,
    override val revision: Long,
    override val keyEpoch: Long,
    override val rotationRequired: Boolean,
    override val bufferRevision: Long,
    override val busyBuffers: CalendarShareTimeBuffers?,
    override val detailsBuffers: CalendarShareTimeBuffers?,
    override val records: List<MorgaDavTeamRecord>,
    override val metadata: TeamCalendarProtectedMetadata?,
    override val role: String,
    override val ownerId: String,
) : TeamCalendarOriginalSnapshot {
    // Only the record count is printed, as for MorgaDavTeamSnapshot.
    override fun toString(): String =
        "MorgaTeamOriginalSnapshot(records=${records.size}, [redacted])"
}
