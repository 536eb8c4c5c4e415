/*
 * Holds source metadata, an index reference, the index text and remote groups; toString hides them
 * all.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarOriginalIndex(
    val sourceMetadata: String,
    val indexReference: String,
    val index: String,
    val groups: List<TeamCalendarOriginalRemoteGroup>,
) {
    override fun toString(): String = "TeamCalendarOriginalIndex([redacted])"
}
