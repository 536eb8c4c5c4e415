package de.teltedex.caldavmail.domain

/** One semantic alarm-edit outcome: the individual changes and the resulting minute set. */
class DavCalendarReminderEdit internal constructor(
    val changes: List<DavCalendarReminderChange>,
    val minutes: Set<Int>,
)
