/*
 * Reads the occurrences of one device calendar from the Android Instances table for a time range
 * and turns each row into a CalendarEvent. The calendar's numeric id comes from the last segment
 * of its URL. With requireComplete set, missing permission, a non-numeric id or a null cursor
 * throw; otherwise they yield an empty list. Rows come sorted by start and cancelled exception
 * rows are dropped. Each remaining row costs extra attendee and reminder lookups through
 * AndroidDeviceCalendarGateway, and an optional event id narrows the query to that event's
 * instances.
 */
package de.teltedex.caldavmail.domain

import android.content.ContentUris
import android.provider.CalendarContract
import java.time.ZoneId

internal suspend fun queryCalendarInstances(
    calendar: CalendarCollection,
    requireComplete: Boolean,
    fromEpochMillis: Long,
    toEpochMillis: Long,
    targetEventId: Long?,
): List<CalendarEvent> {
    val collectionId = calendar.url.substringAfterLast('/').toLongOrNull()
    if (!AndroidDeviceCalendarGateway.hasPermission() || collectionId == null) {
        if (requireComplete) error("Der Gerätekalender ist nicht verfügbar.")
        return emptyList()
    }
    // The Instances URI takes the range as two appended path segments in epoch milliseconds, start
    // first and end second.
    val instanceUri = CalendarContract.Instances.CONTENT_URI.buildUpon()
    ContentUris.appendId(instanceUri, fromEpochMillis)
    ContentUris.appendId(instanceUri, toEpochMillis)
    // The cursor reads below use fixed positions in this array, from 0 for EVENT_ID to 15 for
    // AVAILABILITY, so inserting or reordering a column shifts every index.
    val projection = arrayOf(
        CalendarContract.Instances.EVENT_ID,
        CalendarContract.Instances.BEGIN,
        CalendarContract.Instances.END,
        CalendarContract.Instances.TITLE,
        CalendarContract.Instances.DESCRIPTION,
        CalendarContract.Instances.EVENT_LOCATION,
        CalendarContract.Instances.EVENT_TIMEZONE,
        CalendarContract.Instances.RRULE,
        CalendarContract.Instances.CALENDAR_ID,
        CalendarContract.Instances.ORGANIZER,
        CalendarContract.Instances.ALL_DAY,
        CalendarContract.Instances.ORIGINAL_ID,
        CalendarContract.Instances.ORIGINAL_INSTANCE_TIME,
        CalendarContract.Instances.STATUS,
        CalendarContract.Instances.RDATE,
        CalendarContract.Instances.AVAILABILITY,
    )
    val resolver = AndroidDeviceCalendarGateway.context.contentResolver
    val cursor = resolver.query(
        instanceUri.build(),
        projection,
        buildString {
            append(CalendarContract.Instances.CALENDAR_ID).append("=?")
            if (targetEventId != null) {
                append(" AND ").append(CalendarContract.Instances.EVENT_ID).append("=?")
            }
        },
        if (targetEventId == null) {
            arrayOf(collectionId.toString())
        } else {
            arrayOf(collectionId.toString(), targetEventId.toString())
        },
        "${CalendarContract.Instances.BEGIN} ASC",
    ) ?: if (requireComplete) error("Der Gerätekalender hat keinen Terminbestand geliefert.") else null
    // use closes the cursor after reading; a null cursor, which is only possible when
    // requireComplete is false, gives an empty list.
    return cursor?.use { c -> buildList {
        while (c.moveToNext()) {
            val eventId = c.getLong(0)
            val beginEpochMillis = c.getLong(1)
            val rawEndEpochMillis = c.getLong(2)
            // Zero-length or inverted instances get a one-hour span; for example, begin 1_000 and
            // end 1_000 give end 3_601_000.
            val endEpochMillis = if (rawEndEpochMillis > beginEpochMillis) {
                rawEndEpochMillis
            } else {
                beginEpochMillis + 3_600_000L
            }
            // A non-positive ORIGINAL_ID is treated as absent, just like NULL.
            val originalEventId = if (c.isNull(11)) null else c.getLong(11).takeIf { it > 0L }
            val originalInstanceTime = if (c.isNull(12)) null else c.getLong(12)
            val recurrenceRule = c.getString(7)
            // A cancelled occurrence remains a provider row. Preserve a
            // cancelled standalone event, but never persist a deleted
            // occurrence as if its original date had become a new event.
            if (originalInstanceTime != null && c.getInt(13) == CalendarContract.Events.STATUS_CANCELED) {
                continue
            }
            val allDay = c.getInt(10) != 0
            val title = c.getString(3).orEmpty().ifBlank { "(Ohne Titel)" }
            // Normalizes the dates of known Android holiday entries.
            val (beginMs, endMs) = AndroidDeviceCalendarGateway.normalizeKnownAndroidHolidayDate(
                calendar = calendar,
                title = title,
                begin = beginEpochMillis,
                end = endEpochMillis,
                allDay = allDay,
            )
            val attendees = AndroidDeviceCalendarGateway.attendeeData(eventId)
            // A blank RRULE counts as no rule only for choosing the uid start; the raw value is
            // still stored as recurrenceRule below.
            val rruleValue = recurrenceRule?.takeIf { it.isNotBlank() }
            val exceptionStart = originalInstanceTime
            // An exception row with an original instance time but no usable ORIGINAL_ID cannot be
            // linked to its series, so it gets its own uid; for example, collection 3, event 42
            // and original start 1000 give android-unlinked-3-42-1000.
            val localUid = if (exceptionStart != null && originalEventId == null) {
                "android-unlinked-$collectionId-$eventId-$exceptionStart"
            } else {
                androidCalendarEventUid(
                    calendarId = collectionId,
                    eventId = eventId,
                    startEpochMillis = if (rruleValue != null) beginEpochMillis else beginMs,
                    originalEventId = originalEventId,
                    originalInstanceTime = originalInstanceTime,
                )
            }
            add(
                CalendarEvent(
                    uid = localUid,
                    calendarId = calendar.url,
                    title = title,
                    description = c.getString(4).orEmpty(),
                    location = c.getString(5).orEmpty(),
                    startEpochMillis = beginMs,
                    endEpochMillis = endMs,
                    timeZoneId = c.getString(6).orEmpty().ifBlank { ZoneId.systemDefault().id },
                    organizer = c.getString(9).orEmpty(),
                    attendees = attendees.addresses,
                    sequence = 0,
                    optionalAttendees = attendees.optional,
                    recurrenceRule = recurrenceRule,
                    origin = CalendarEventOrigin.DEVICE_LOCAL,
                    sourceName = calendar.displayName,
                    reminderMinutes = AndroidDeviceCalendarGateway.reminderMinutes(eventId),
                    resourceId = eventId.toString(),
                    allDay = allDay,
                    attendeeStatuses = attendees.statuses,
                    recurrenceProperties = c.getString(14)?.takeIf { it.isNotBlank() }?.let { "RDATE:$it" }.orEmpty(),
                    showAs = when (c.getInt(15)) {
                        CalendarContract.Instances.AVAILABILITY_FREE -> de.teltedex.caldavmail.domain.CalendarShowAs.FREE
                        CalendarContract.Instances.AVAILABILITY_TENTATIVE -> de.teltedex.caldavmail.domain.CalendarShowAs.TENTATIVE
                        else -> de.teltedex.caldavmail.domain.CalendarShowAs.BUSY
                    },
                ),
            )
        }
    } } ?: emptyList()
}
