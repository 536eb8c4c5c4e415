/*
 * Couples an event-store snapshot with the result of an import.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalImport(
    val snapshot: CalendarEventStoreSnapshot,
    val result: CalendarImportResult,
)
