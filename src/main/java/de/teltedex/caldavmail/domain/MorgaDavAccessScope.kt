/*
 * Describes one collection by id and kind, with optional name and URL, plus write and availability
 * flags.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavAccessScope(
    val collectionId: String,
    val kind: String,
    val displayName: String?,
    val canWrite: Boolean,
    val available: Boolean,
    val url: String?
)
