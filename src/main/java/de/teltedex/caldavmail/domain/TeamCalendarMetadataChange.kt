package de.teltedex.caldavmail.domain

/**
 * Equality and copy still use busy and details; only toString hides them.
 */
data class TeamCalendarMetadataChange(
    val revision: Long,
    val busy: String,
    val details: String,
) {
    /** Keeps the busy and details contents out of logs. */
    override fun toString(): String = "TeamCalendarMetadataChange([redacted])"
}
