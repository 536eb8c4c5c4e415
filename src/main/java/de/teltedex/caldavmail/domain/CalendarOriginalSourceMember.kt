/*
 * Links a local record id to the original calendar component it holds.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalSourceMember(
    val recordId: String,
    val component: CalendarOriginalComponent,
)
