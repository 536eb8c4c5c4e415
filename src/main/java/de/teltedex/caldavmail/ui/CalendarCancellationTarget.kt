/*
 * Describes what one cancellation covers, built from a calendar event. It can test whether it
 * covers an event or collides with another target, and CalendarCancellationState uses overlaps to
 * refuse duplicate cancellations.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.calendarBaseUid

data class CalendarCancellationTarget(
    val calendarId: String,
    val uid: String,
    val resourceId: String,
    val recurrenceId: String?,
    val entireSeries: Boolean,
    val teamRevision: Long?,
) {
    fun includes(event: CalendarEvent): Boolean =
        calendarId == event.calendarId &&
            isSameItem(uid = calendarBaseUid(event), resourceId = event.resourceId) &&
            (entireSeries || recurrenceId == event.recurrenceId?.takeIf { it.isNotBlank() })

    fun overlaps(other: CalendarCancellationTarget): Boolean =
        calendarId == other.calendarId &&
            isSameItem(uid = other.uid, resourceId = other.resourceId) &&
            (entireSeries || other.entireSeries || recurrenceId == other.recurrenceId)

    private fun isSameItem(uid: String?, resourceId: String): Boolean =
        this.uid.isNotBlank() && this.uid == uid ||
            this.resourceId.isNotBlank() && this.resourceId == resourceId

    companion object {
        fun from(event: CalendarEvent): CalendarCancellationTarget = CalendarCancellationTarget(
            calendarId = event.calendarId,
            uid = calendarBaseUid(event),
            resourceId = event.resourceId,
            recurrenceId = event.recurrenceId?.takeIf { it.isNotBlank() },
            // A recurring master (no recurrence id, but a rule or recurrence properties) covers the whole series.
            entireSeries = event.recurrenceId.isNullOrBlank() &&
                (!event.recurrenceRule.isNullOrBlank() || event.recurrenceProperties.isNotBlank()),
            teamRevision = event.etag.toLongOrNull().takeIf { event.calendarId.startsWith("team-calendar:") },
        )
    }
}
