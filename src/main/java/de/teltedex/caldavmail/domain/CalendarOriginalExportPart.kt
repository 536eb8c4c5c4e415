/*
 * Carries one export part: document id, text, chosen components, generated flag and a time zone
 * that defaults to empty.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalExportPart(
    val documentId: String,
    val text: String,
    val selected: List<CalendarOriginalExportSelection>,
    val generated: Boolean = false,
    val interpretationTimeZone: String = "",
)
