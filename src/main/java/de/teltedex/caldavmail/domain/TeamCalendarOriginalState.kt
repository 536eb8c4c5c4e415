/*
 * Holds the same fields as the index plus stored events; toString reveals only the record count.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarOriginalState(
    val sourceMetadata: String,
    val indexReference: String,
    val index: String,
    val groups: List<TeamCalendarOriginalRemoteGroup>,
    val records: List<StoredCalendarEvent>,
) {
    override fun toString(): String = "TeamCalendarOriginalState(records=${records.size}, [redacted])"
}
