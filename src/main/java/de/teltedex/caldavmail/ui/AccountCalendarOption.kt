/*
 * Pairs an account email with one of its calendars as a selectable option.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.calendarSelectionId

data class AccountCalendarOption(
    val accountEmail: String,
    val calendar: CalendarCollection,
    val explicitId: String? = null,
) {
    /**
     * explicitId wins; otherwise the id is derived from the email and calendar URL.
     */
    val id: String get() = explicitId ?: calendarSelectionId(accountEmail, calendar.url)
}
