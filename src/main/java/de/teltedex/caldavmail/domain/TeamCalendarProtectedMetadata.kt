/*
 * Busy and details metadata tied to a revision and key epoch; toString hides every field.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarProtectedMetadata(
    val revision: Long,
    val keyEpoch: Long,
    val busy: String?,
    val details: String?,
) {
    override fun toString(): String = "TeamCalendarProtectedMetadata([redacted])"
}
