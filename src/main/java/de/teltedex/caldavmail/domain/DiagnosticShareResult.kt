/*
 * Carries whether a diagnostic share started, along with a detail text.
 */
package de.teltedex.caldavmail.domain

data class DiagnosticShareResult(
    val started: Boolean,
    val detail: String
)
