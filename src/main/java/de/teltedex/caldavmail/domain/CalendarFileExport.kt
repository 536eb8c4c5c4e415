package de.teltedex.caldavmail.domain

/** iCalendar export text together with its event count. */
data class CalendarFileExport(
    val icalendar: String,
    val eventCount: Int,
    val hasContent: Boolean = eventCount > 0,
)
