/*
 * Holds the extended diagnostics flag, its end time, and the stored byte count.
 */
package de.teltedex.caldavmail.domain

data class DiagnosticStatus(
    val extendedEnabled: Boolean,
    val extendedUntilEpochMillis: Long,
    val storedBytes: Long
)
