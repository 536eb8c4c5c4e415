/*
 * Removes a reviewed device calendar through the Android calendar provider by applying one batch
 * of four operations and then querying again to confirm the row is gone. The target, as built by
 * reviewDeviceCalendarRemoval, carries a snapshot map that is replayed as expected column values,
 * so the delete runs only if the calendar row still looks as it did at review. Provider and
 * security exceptions become DeviceCalendarRemovalException with a failure kind.
 */
package de.teltedex.caldavmail.domain

import android.content.ContentProviderOperation
import android.content.OperationApplicationException
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events

/**
 * Deletes the reviewed device calendar in one batch that first asserts the snapshot is unchanged
 * and afterwards that neither the calendar nor any of its events remain.
 */
internal suspend fun removeDeviceCalendar(target: DeviceCalendarRemovalTarget) {
    if (!AndroidDeviceCalendarGateway.hasPermission()) {
        throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.PERMISSION)
    }
    target.validate()
    val uri = AndroidDeviceCalendarGateway.removalUri(target.calendar)
    val operations = arrayListOf<ContentProviderOperation>()
    val collection =
        ContentProviderOperation.newAssertQuery(uri).withExpectedCount(1).apply {
            target.snapshot.forEach { (column, value) ->
                withValue(column, value)
            }
        }.build()
    operations += collection
    operations +=
        ContentProviderOperation
            .newDelete(uri)
            .withExpectedCount(1)
            .build()
    // These two zero-count assertions check after the delete that neither the calendar row nor any
    // event carrying its calendar id is left.
    operations +=
        ContentProviderOperation
            .newAssertQuery(uri)
            .withExpectedCount(0)
            .build()
    val calendarId = deviceCalendarAddress(target.calendar.url)!!.calendarId.toString()
    operations +=
        ContentProviderOperation
            .newAssertQuery(Events.CONTENT_URI)
            .withSelection("${Events.CALENDAR_ID}=?", arrayOf(calendarId))
            .withExpectedCount(0)
            .build()
    try {
        AndroidDeviceCalendarGateway.context.contentResolver.applyBatch(
            CalendarContract.AUTHORITY,
            operations,
        )
    } catch (_: SecurityException) {
        throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.PERMISSION)
    } catch (_: OperationApplicationException) {
        throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.CHANGED)
    } catch (_: IllegalArgumentException) {
        throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.REJECTED)
    } catch (_: UnsupportedOperationException) {
        throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.REJECTED)
    }
    // A second read outside the batch: a null cursor means the result cannot be checked, and a row
    // still present means the removal did not take effect.
    val confirmed =
        AndroidDeviceCalendarGateway.context.contentResolver.query(
            uri,
            arrayOf(Calendars._ID),
            null,
            null,
            null,
        ) ?: throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.UNCONFIRMED)
    val connectedCalendarRemains =
        confirmed.use { cursor ->
            cursor.moveToFirst()
        }
    if (connectedCalendarRemains) {
        throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.UNCONFIRMED)
    }
}
