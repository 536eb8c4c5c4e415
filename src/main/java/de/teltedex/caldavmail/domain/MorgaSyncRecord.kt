package de.teltedex.caldavmail.domain

/** One record of the log as pulled from the cloud; the content stays encrypted until decoded. */
data class MorgaSyncRecord(
    val type: String,
    val id: String,
    val revision: Long,
    val deleted: Boolean,
    val cipher: MorgaVaultCipher?,
    val formatVersion: Int = cipher?.formatVersion ?: 1,
    val collectionId: String? = null,
)
