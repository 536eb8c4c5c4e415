/*
 * Immutable change for an id with nullable busy and details; formatVersion defaults to 2.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamChange(
    val id: String,
    val revision: Long,
    val deleted: Boolean,
    val busy: String?,
    val details: String?,
    val formatVersion: Int = 2,
) {
    /**
     * Returns a fixed string, so no field values appear.
     */
    override fun toString(): String = "MorgaDavTeamChange([redacted])"
}
