/*
 * Passes the HTML and external-image flag straight to PreparedHtmlDocuments.prepare.
 */
package de.teltedex.caldavmail.ui

internal suspend fun platformHtmlMessageDocument(
    html: String,
    allowExternalImages: Boolean
): String = PreparedHtmlDocuments.prepare(html, allowExternalImages)
