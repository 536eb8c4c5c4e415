/*
 * Inserts one event into a local Android calendar through the CalendarContract provider and
 * returns a CalendarEvent describing it. The provider calendar ID is parsed from the collection
 * URL built by loadDeviceCalendars. The provider's new event row ID is kept as resourceId, which
 * deleteDeviceEvent later parses back.
 */
package de.teltedex.caldavmail.domain

import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract
import java.time.ZoneId

internal suspend fun createDeviceEvent(
    calendar: CalendarCollection,
    startEpochMillis: Long,
    title: String,
    location: String,
    endEpochMillis: Long,
): CalendarEvent {
    if (!AndroidDeviceCalendarGateway.hasPermission()) {
        throw IllegalStateException("Der Zugriff auf den Android-Kalender wurde nicht freigegeben.")
    }
    AndroidDeviceCalendarGateway.requireWritableCalendar(calendar)
    val localCalendarId = calendar.url
        .substringAfterLast('/')
        .toLongOrNull()
        ?: throw IllegalStateException("Der lokale Android-Kalender ist ungültig.")
    // DTSTART and DTEND are absolute epoch millis; the device's current default zone ID is stored
    // with them and copied into the returned event.
    val timeZone = ZoneId.systemDefault().id
    val values = ContentValues().apply {
        put(CalendarContract.Events.CALENDAR_ID, localCalendarId)
        put(CalendarContract.Events.TITLE, title)
        put(CalendarContract.Events.EVENT_LOCATION, location)
        put(CalendarContract.Events.DTSTART, startEpochMillis)
        put(CalendarContract.Events.DTEND, endEpochMillis)
        put(CalendarContract.Events.EVENT_TIMEZONE, timeZone)
    }
    val uri = AndroidDeviceCalendarGateway.context.contentResolver.insert(
        CalendarContract.Events.CONTENT_URI,
        values,
    ) ?: throw IllegalStateException("Der Termin konnte nicht im Android-Kalender gespeichert werden.")
    val eventId = ContentUris.parseId(uri)
    // The uid combines calendar ID, new row ID and start, e.g. "android-42-7-1700000000000".
    return CalendarEvent(
        uid = "android-$localCalendarId-$eventId-$startEpochMillis",
        calendarId = calendar.url,
        title = title,
        description = "",
        location = location,
        startEpochMillis = startEpochMillis,
        endEpochMillis = endEpochMillis,
        timeZoneId = timeZone,
        "",
        attendees = emptyList(),
        0,
        origin = CalendarEventOrigin.DEVICE_LOCAL,
        sourceName = calendar.displayName,
        resourceId = eventId.toString(),
    )
}
