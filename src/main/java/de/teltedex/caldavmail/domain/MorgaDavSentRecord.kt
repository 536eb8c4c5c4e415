/*
 * Describes a sent item and turns it into an acknowledgement record.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavSentRecord(
    val type: String,
    val id: String,
    val revision: Long,
    val version: Long,
    val formatVersion: Int,
) {
    /**
     * The payload is left empty, and formatVersion becomes minimumFormatVersion.
     */
    fun acknowledgement(): CollectionRecord =
        CollectionRecord(
            type = type,
            id = id,
            payload = "",
            revision = revision,
            version = version,
            minimumFormatVersion = formatVersion,
        )
}
