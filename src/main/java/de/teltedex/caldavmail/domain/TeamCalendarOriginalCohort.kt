/*
 * Bundles one team snapshot's metadata, index, groups and stored records, while toString prints
 * only the record count.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarOriginalCohort(
    val snapshot: MorgaDavTeamSnapshot,
    val sourceMetadata: String,
    val indexReference: String,
    val index: String,
    val groups: List<TeamCalendarOriginalRemoteGroup>,
    val records: List<StoredCalendarEvent>,
) {
    override fun toString(): String = "TeamCalendarOriginalCohort(records=${records.size}, [redacted])"
}
