/*
 * Pairs a source id with its calendar original reference document.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalSource(
    val sourceId: String,
    val document: CalendarOriginalReference,
)
