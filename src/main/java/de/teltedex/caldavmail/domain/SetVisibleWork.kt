package de.teltedex.caldavmail.domain

import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract

/**
 * Writes the calendar's VISIBLE flag in the provider, so other calendar apps follow the choice.
 * False when there is no permission, the url names no device calendar or no row changed.
 */
internal suspend fun setVisibleWork(calendar: CalendarCollection, visible: Boolean): Boolean {
    if (!AndroidDeviceCalendarGateway.hasPermission()) return false
    val address = deviceCalendarAddress(calendar.url) ?: return false
    val values = ContentValues().apply { put(CalendarContract.Calendars.VISIBLE, if (visible) 1 else 0) }
    return AndroidDeviceCalendarGateway.context.contentResolver.update(
        ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, address.calendarId),
        values,
        null,
        null,
    ) > 0
}
