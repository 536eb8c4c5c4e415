/*
 * Holds an optional source change, further changes and an optional metadata change, which defaults
 * to null; toString prints all three.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarOriginalPreparation(
    val source: MorgaDavTeamChange?,
    val changes: List<MorgaDavTeamChange>,
    val metadata: TeamCalendarMetadataChange? = null,
) {
    override fun toString(): String =
        "TeamCalendarOriginalPreparation(source=$source, changes=$changes, metadata=$metadata)"
}
