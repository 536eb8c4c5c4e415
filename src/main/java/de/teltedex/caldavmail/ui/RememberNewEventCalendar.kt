package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MailPreferences

/**
 * A new event's calendar becomes the one the editor offers first next time for the active mail
 * account; edits leave the choice alone.
 */
internal fun rememberNewEventCalendar(
    activeMailAccountKey: String,
    onPreferencesUpdate: ((MailPreferences) -> MailPreferences) -> Unit,
    draft: CalendarEventDraft,
    calendarId: String,
) {
    if (draft.original != null || activeMailAccountKey.isBlank()) return
    onPreferencesUpdate { it.copy(lastEventCalendarIdsByMailAccount = it.lastEventCalendarIdsByMailAccount + (activeMailAccountKey to calendarId)) }
}
