/*
 * Bundles the editable fields of a calendar event into one immutable value; being a data class, it
 * gets structural equality and copy, so single fields change by copying.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEventAttachment
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.CalendarShowAs

/**
 * Null marks a missing reminder, time buffers, recurrence rule or all-day zone; the planning zone,
 * sender and comment are never null.
 */
internal data class CalendarEventEdit(
    val title: String,
    val description: String,
    val location: String,
    val startEpochMillis: Long,
    val endEpochMillis: Long,
    val calendarId: String,
    val reminderMinutes: Int?,
    val showAs: CalendarShowAs,
    val timeBuffers: CalendarEventTimeBuffers?,
    val recurrenceRule: String?,
    val attendees: List<String>,
    val optionalAttendees: Set<String>,
    val attachments: List<CalendarEventAttachment>,
    val allDay: Boolean,
    val allDayTimeZoneId: String?,
    val planningTimeZoneId: String,
    val senderAccountEmail: String,
    val sendInvitation: Boolean,
    val updateNotification: CalendarUpdateNotification,
    val notificationComment: String
)
