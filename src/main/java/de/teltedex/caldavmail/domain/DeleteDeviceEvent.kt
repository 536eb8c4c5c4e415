/*
 * Removes one event from a local Android calendar by deleting the provider row whose ID
 * createDeviceEvent stored as resourceId. It throws on missing permission, an unparsable ID or no
 * deleted row.
 */
package de.teltedex.caldavmail.domain

import android.content.ContentUris
import android.provider.CalendarContract

internal suspend fun deleteDeviceEvent(
    calendar: CalendarCollection,
    event: CalendarEvent,
) {
    if (!AndroidDeviceCalendarGateway.hasPermission()) {
        throw IllegalStateException("Der Zugriff auf den Android-Kalender wurde nicht freigegeben.")
    }
    AndroidDeviceCalendarGateway.requireWritableCalendar(calendar)
    val eventId = event.resourceId.toLongOrNull()
        ?: throw IllegalStateException("Der Android-Termin besitzt keine gültige lokale Kennung.")
    val deletedRows = AndroidDeviceCalendarGateway.context.contentResolver.delete(
        ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
        null,
        null,
    )
    // Zero rows means the ID matched no event, for example one already removed elsewhere.
    if (deletedRows <= 0) {
        throw IllegalStateException("Der Android-Termin wurde nicht gefunden.")
    }
}
