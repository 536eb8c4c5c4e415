package de.teltedex.caldavmail.domain

/**
 * Metadata for a message attachment.
 */
data class AttachmentSummary(
    val partId: String,
    val fileName: String,
    val mimeType: String,
    val size: Int,
    val inline: Boolean,
)
