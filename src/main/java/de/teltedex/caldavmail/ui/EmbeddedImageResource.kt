/*
 * Holds an image's MIME type together with its raw byte content.
 */
package de.teltedex.caldavmail.ui

internal data class EmbeddedImageResource(
    val mimeType: String,
    val bytes: ByteArray
)
