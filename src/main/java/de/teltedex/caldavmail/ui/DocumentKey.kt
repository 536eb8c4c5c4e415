package de.teltedex.caldavmail.ui

import java.security.MessageDigest

/**
 * The cache key of a prepared reader document: the HTML's digest and the two options that change
 * the prepared document, so a message shown with and without remote images is cached twice.
 */
internal fun documentKey(html: String, allowExternalImages: Boolean, scalableWideLayout: Boolean): String =
    MessageDigest.getInstance("SHA-256").digest(html.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) } +
        ":" + (if (allowExternalImages) "remote" else "blocked") + ":" + (if (scalableWideLayout) "wide" else "fit")
