package de.teltedex.caldavmail.ui

/**
 * True when every inline image the HTML points at (the mail.invalid URLs the parser and
 * EmbeddedImageResources write) is still stored on this device; a cached body whose images were
 * trimmed away must be read from the server again.
 */
internal fun platformHtmlResourcesAvailable(html: String): Boolean =
    Regex("https://mail\\.invalid/_morga_image/([A-Za-z0-9_-]+)").findAll(html)
        .all { PersistentRenderedResources.hasImage(it.groupValues[1]) }
