package de.teltedex.caldavmail.domain

import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract

/**
 * Saves a device event: a new one (blank resourceId) goes through createDeviceEvent, an existing
 * row gets its title, description, location and times rewritten.
 */
internal suspend fun saveWork(calendar: CalendarCollection, event: CalendarEvent): CalendarEvent {
    if (event.resourceId.isBlank()) {
        return createDeviceEvent(calendar, event.startEpochMillis, event.title, event.location, event.endEpochMillis)
    }
    if (!AndroidDeviceCalendarGateway.hasPermission()) {
        throw IllegalStateException("Der Zugriff auf den Android-Kalender wurde nicht freigegeben.")
    }
    AndroidDeviceCalendarGateway.requireWritableCalendar(calendar)
    val eventId = event.resourceId.toLongOrNull()
        ?: throw IllegalStateException("Der Android-Termin besitzt keine gültige lokale Kennung.")
    val values = ContentValues().apply {
        put(CalendarContract.Events.TITLE, event.title)
        put(CalendarContract.Events.DESCRIPTION, event.description)
        put(CalendarContract.Events.EVENT_LOCATION, event.location)
        put(CalendarContract.Events.DTSTART, event.startEpochMillis)
        put(CalendarContract.Events.DTEND, event.endEpochMillis)
        put(CalendarContract.Events.EVENT_TIMEZONE, event.timeZoneId)
    }
    val updated = AndroidDeviceCalendarGateway.context.contentResolver.update(
        ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
        values,
        null,
        null,
    )
    if (updated <= 0) throw IllegalStateException("Der Android-Termin wurde nicht gefunden.")
    return event
}
