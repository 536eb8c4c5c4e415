/*
 * Holds the outcome of importing one calendar file and its events.
 */
package de.teltedex.caldavmail.domain

data class CalendarFileImportResult(
    val imported: Boolean,
    val events: List<CalendarEvent>,
    val existingVersion: String = ""
)
