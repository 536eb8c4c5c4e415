/*
 * Carries an event being edited: start and end in epoch milliseconds, the calendar ID, an optional
 * original event, a recurrence scope that defaults to INSTANCE, and an optional new record ID.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarRecurrenceScope

internal data class CalendarEventDraft(
    val startEpochMillis: Long,
    val endEpochMillis: Long,
    val calendarId: String,
    val original: CalendarEvent? = null,
    val recurrenceScope: CalendarRecurrenceScope = CalendarRecurrenceScope.INSTANCE,
    val newRecordId: String? = null,
)
