/*
 * Holds a sent record's id, revision, format version and deletion flag.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamSentRecord(
    val id: String,
    val revision: Long,
    val formatVersion: Int,
    val deleted: Boolean,
)
