/*
 * An immutable value pairing a domain string with an artifact count.
 */
package de.teltedex.caldavmail.ui

data class RemoteImageProvider(
    val domain: String,
    val artifactCount: Int,
)
