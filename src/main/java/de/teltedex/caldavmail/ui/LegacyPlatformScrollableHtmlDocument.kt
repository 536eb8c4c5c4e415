/*
 * Returns PreparedHtmlDocuments.prepare applied to the HTML and external-image flag, unchanged.
 */
package de.teltedex.caldavmail.ui

internal suspend fun legacyPlatformScrollableHtmlDocument(
    html: String,
    allowExternalImages: Boolean
): String = PreparedHtmlDocuments.prepare(html, allowExternalImages)
