/*
 * Describes a DAV credential by id and label, its revoked state and scopes.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavCredential(
    val id: String,
    val label: String,
    val revoked: Boolean,
    val scopes: List<MorgaDavAccessScope>,
)
