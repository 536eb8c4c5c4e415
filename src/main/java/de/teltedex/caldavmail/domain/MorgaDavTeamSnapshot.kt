/*
 * Implements TeamCalendarOriginalSnapshot as a data class and adds a collection id and a DAV
 * epoch. When they are not given, ownerId is an empty string and metadata is null.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamSnapshot(
    val collectionId: String,
    val davEpoch: Long,
    override val teamId: String,
    override val revision: Long,
    override val keyEpoch: Long,
    override val rotationRequired: Boolean,
    override val bufferRevision: Long,
    override val busyBuffers: CalendarShareTimeBuffers?,
    override val detailsBuffers: CalendarShareTimeBuffers?,
    override val records: List<MorgaDavTeamRecord>,
    override val metadata: TeamCalendarProtectedMetadata? = null,
    override val ownerId: String = "",
) : TeamCalendarOriginalSnapshot {
    /**
     * The role is a constant, so every instance reports owner whatever ownerId holds.
     */
    override val role: String get() = "owner"

    // Only the record count is printed; everything else stays out of the string.
    override fun toString(): String =
        "MorgaDavTeamSnapshot(records=${records.size}, [redacted])"
}
