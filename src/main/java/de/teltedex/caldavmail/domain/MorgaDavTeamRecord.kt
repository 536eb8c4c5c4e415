/*
 * Holds one team record's revision, key epoch, format version, deleted flag and optional payloads;
 * toString shows none of them.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamRecord(
    val id: String,
    val revision: Long,
    val keyEpoch: Long,
    val formatVersion: Int,
    val deleted: Boolean,
    val busy: String?,
    val details: String?,
) {
    override fun toString() = "MorgaDavTeamRecord([redacted])"
}
