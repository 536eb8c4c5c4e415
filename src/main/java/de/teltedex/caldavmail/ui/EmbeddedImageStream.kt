/*
 * Pairs an image's MIME type with a stream of its bytes.
 */
package de.teltedex.caldavmail.ui

import java.io.InputStream

internal data class EmbeddedImageStream(
    val mimeType: String,
    val input: InputStream
)
