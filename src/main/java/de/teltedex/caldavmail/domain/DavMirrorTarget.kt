/*
 * Immutable value describing one mirror target by URL, name and account.
 */
package de.teltedex.caldavmail.domain

data class DavMirrorTarget(
    val url: String,
    val name: String,
    val account: String
)
