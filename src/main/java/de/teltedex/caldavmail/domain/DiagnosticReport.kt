/*
 * Identifies a diagnostic report by its path and its size in bytes.
 */
package de.teltedex.caldavmail.domain

data class DiagnosticReport(val path: String, val sizeBytes: Long)
