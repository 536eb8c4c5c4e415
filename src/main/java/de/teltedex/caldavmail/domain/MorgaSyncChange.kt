package de.teltedex.caldavmail.domain

/**
 * One change pushed to the record log. [expectedRevision] is the revision the device last saw (0
 * for a new record); the server refuses the push when it moved on. A deletion carries no cipher.
 * [fileIds] names the attachments the record refers to; null means the type has none.
 */
data class MorgaSyncChange(
    val type: String,
    val id: String,
    val expectedRevision: Long,
    val deleted: Boolean,
    val cipher: MorgaVaultCipher?,
    val formatVersion: Int = cipher?.formatVersion ?: 1,
    val collectionId: String? = null,
    val fileIds: List<String>? = null,
)
