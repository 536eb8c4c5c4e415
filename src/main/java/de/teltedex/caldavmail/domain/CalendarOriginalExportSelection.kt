/*
 * Pairs an exported component with an optional standalone UID and cancellation.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalExportSelection(
    val component: CalendarOriginalComponent,
    val standaloneUid: String = "",
    val cancellation: CalendarCancellation? = null,
)
