/*
 * Tallies imported, duplicate and conflicting entries; sourceChanged defaults to false.
 */
package de.teltedex.caldavmail.domain

data class CalendarImportResult(
    val imported: Int,
    val duplicates: Int,
    val conflicts: Int,
    val sourceChanged: Boolean = false
)
