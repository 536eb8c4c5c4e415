/*
 * Bundles an original calendar's reference, its full text and its components.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalDocument(
    val reference: CalendarOriginalReference,
    val text: String,
    val components: List<CalendarOriginalComponent>,
)
