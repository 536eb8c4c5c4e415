package de.teltedex.caldavmail.ui

import java.security.MessageDigest

/**
 * The cache key of the data URI between [start] and [end]: a digest of the URI itself, so the
 * same inline image in two messages is decoded and stored once.
 */
internal fun String.embeddedImageKey(start: Int, end: Int): String =
    MessageDigest.getInstance("SHA-256").digest(substring(start, end).toByteArray(Charsets.US_ASCII))
        .joinToString("") { "%02x".format(it) }
