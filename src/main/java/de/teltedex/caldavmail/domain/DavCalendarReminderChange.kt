package de.teltedex.caldavmail.domain

/** One resolved scalar alarm edit: unchanged, moved, added, or removed. */
data class DavCalendarReminderChange(
    val previousMinutes: Int?,
    val minutes: Int?,
)
