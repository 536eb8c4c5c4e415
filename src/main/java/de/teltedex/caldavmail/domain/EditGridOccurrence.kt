/*
 * Applies a calendar-grid edit or cancellation to one occurrence in the Android device calendar,
 * guarding each write against concurrent changes. It reloads the occurrence and compares it with
 * the caller's expected copy. It then either inserts an exception row under a recurring master or
 * updates an existing row in place. A null proposal means cancel. Any mismatch, non-numeric id or
 * unexpected row count ends in CalendarGridConflict, and the result is the reloaded event with the
 * new times and the written row id.
 */
package de.teltedex.caldavmail.domain

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.provider.BaseColumns
import android.provider.CalendarContract

internal suspend fun editGridOccurrenceWork(
    calendar: CalendarCollection,
    expected: CalendarEvent,
    proposal: CalendarEvent?,
): CalendarEvent {
    AndroidDeviceCalendarGateway.requireWritableCalendar(calendar)
    val key = expected.deviceCalendarOccurrenceKey() ?: throw CalendarGridConflict()
    // The calendar id is the last path segment of the collection URL; it and the event id must
    // parse as numeric provider ids, otherwise the edit is refused as a conflict.
    val calendarId = calendar.url.substringAfterLast('/').toLongOrNull() ?: throw CalendarGridConflict()
    val eventId = expected.resourceId.toLongOrNull() ?: throw CalendarGridConflict()
    val window = expected.gridOccurrenceWindow()
    // Reloads only this event's instances inside the occurrence window and demands exactly one
    // match; a changed schedule or any invitation recipients also count as conflicts, so only
    // uninvited occurrences that still match the expected copy are edited.
    val current = AndroidDeviceCalendarGateway.loadInstances(
        calendar = calendar,
        fromEpochMillis = window.first,
        toEpochMillis = window.last,
        requireComplete = true,
        targetEventId = eventId,
    ).singleOrNull { it.uid == expected.uid && it.resourceId == expected.resourceId }
        ?.takeIf { it.sameGridSchedule(expected) && it.gridInvitationRecipients().isEmpty() }
        ?: throw CalendarGridConflict()
    // With a null proposal the loaded times are kept, and the write below marks the row cancelled
    // instead of moving it.
    val newStart = proposal?.startEpochMillis ?: current.startEpochMillis
    val newEnd = proposal?.endEpochMillis ?: current.endEpochMillis
    val newDuration = deviceCalendarExceptionDuration(newStart, newEnd, current.allDay)
    val resolver = AndroidDeviceCalendarGateway.context.contentResolver
    // If the event id equals the series id, the occurrence comes from a recurring master, so the
    // edit becomes a new exception row; otherwise the row is updated directly.
    val isRecurringMaster = eventId == key.seriesId
    val writtenEventId: Long = if (isRecurringMaster) {
        // The key's original start becomes the exception's ORIGINAL_INSTANCE_TIME, so it must
        // still equal the loaded start.
        if (key.originalStart != current.startEpochMillis) throw CalendarGridConflict()
        val recurrence = current.recurrenceRule?.takeIf(String::isNotBlank)
            ?: throw CalendarGridConflict()
        val masterUri = ContentUris.withAppendedId(
            CalendarContract.Events.CONTENT_URI,
            eventId,
        )
        val exceptionUri = ContentUris.withAppendedId(
            CalendarContract.Events.CONTENT_EXCEPTION_URI,
            eventId,
        )
        // Both asserts come before the insert, so a failed assertion makes applyBatch throw before
        // the exception row is written.
        val operations = arrayListOf(
            // In one batch: the master must be unchanged and no exception may
            // exist yet for this occurrence before the exception is inserted.
            ContentProviderOperation.newAssertQuery(masterUri)
                .withValue(CalendarContract.Events.CALENDAR_ID, calendarId)
                .withValue(CalendarContract.Events.RRULE, recurrence)
                .withExpectedCount(1)
                .build(),
            ContentProviderOperation.newAssertQuery(CalendarContract.Events.CONTENT_URI)
                .withSelection(
                    "${CalendarContract.Events.CALENDAR_ID}=? AND " +
                        "${CalendarContract.Events.ORIGINAL_ID}=? AND " +
                        "${CalendarContract.Events.ORIGINAL_INSTANCE_TIME}=?",
                    arrayOf(calendarId.toString(), eventId.toString(), key.originalStart.toString()),
                )
                .withExpectedCount(0)
                .build(),
            ContentProviderOperation.newInsert(exceptionUri).apply {
                withValue(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, key.originalStart)
                withValue(CalendarContract.Events.DTSTART, newStart)
                // The exception stores DURATION rather than DTEND, derived from the new start, new
                // end and the all-day flag.
                withValue(CalendarContract.Events.DURATION, newDuration)
                if (proposal == null) {
                    withValue(
                        CalendarContract.Events.STATUS,
                        CalendarContract.Events.STATUS_CANCELED,
                    )
                }
            }.build(),
        )
        // The insert is the last operation, so the last result holds the new exception's URI; a
        // missing URI is treated as a conflict.
        val newUri = resolver.applyBatch(CalendarContract.AUTHORITY, operations)
            .last()
            .uri
            ?: throw CalendarGridConflict()
        // The new id must be positive and differ from the master's id, so the series row can never
        // be returned as the edited occurrence.
        ContentUris.parseId(newUri).also { check(it != eventId && it > 0L) }
    } else {
        val values = ContentValues()
        if (proposal == null) {
            values.put(
                CalendarContract.Events.STATUS,
                CalendarContract.Events.STATUS_CANCELED,
            )
        } else {
            values.put(CalendarContract.Events.DTSTART, newStart)
            values.put(CalendarContract.Events.DTEND, newEnd)
        }
        // Compare-and-set update: the row must still have the loaded start and end, the key's
        // original start, and a status that is NULL or not cancelled; a row whose
        // ORIGINAL_INSTANCE_TIME is NULL never matches, because SQL equality with NULL is not
        // true.
        val updated = resolver.update(
            CalendarContract.Events.CONTENT_URI,
            values,
            "${BaseColumns._ID}=? AND " +
                "${CalendarContract.Events.ORIGINAL_INSTANCE_TIME}=? AND " +
                "${CalendarContract.Events.DTSTART}=? AND " +
                "${CalendarContract.Events.DTEND}=? AND " +
                "(${CalendarContract.Events.STATUS} IS NULL OR " +
                "${CalendarContract.Events.STATUS}!=?)",
            arrayOf(
                eventId.toString(),
                key.originalStart.toString(),
                current.startEpochMillis.toString(),
                current.endEpochMillis.toString(),
                CalendarContract.Events.STATUS_CANCELED.toString(),
            ),
        )
        // Zero rows means the row changed or vanished since loading, and more than one is refused
        // as well.
        if (updated != 1) throw CalendarGridConflict()
        eventId
    }
    // The copy describes only the single edited occurrence, so it drops the recurrence rule and
    // RDATE text and points at the row that was written.
    return current.copy(
        calendarId = expected.calendarId,
        startEpochMillis = newStart,
        endEpochMillis = newEnd,
        recurrenceRule = null,
        resourceId = writtenEventId.toString(),
        sequence = expected.sequence,
        recurrenceProperties = "",
    )
}
