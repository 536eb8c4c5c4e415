package de.teltedex.caldavmail.ui

/**
 * A date ("dd.MM.uuuu") and a time ("HH:mm") as the editor's text fields hold them, so a value can
 * be shown and typed over before it is read as an instant.
 */
data class CalendarDateTimeValue(
    val date: String,
    val time: String,
)
