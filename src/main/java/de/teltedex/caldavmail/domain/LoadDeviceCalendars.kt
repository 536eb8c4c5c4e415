/*
 * Reads every calendar from the Android calendar provider and maps each row to a
 * CalendarCollection whose URL encodes the device ID and provider row ID. Writability starts from
 * the access level and is then adjusted by a system read-only check and stored per-URL overrides.
 * The list is sorted writable first, then by lowercase display name.
 */
package de.teltedex.caldavmail.domain

import android.provider.CalendarContract
import android.provider.Settings

internal suspend fun loadDeviceCalendars(): List<CalendarCollection> {
    // Without permission this yields an empty list instead of throwing, unlike the create and
    // delete paths.
    if (!AndroidDeviceCalendarGateway.hasPermission()) return emptyList()
    // A null ANDROID_ID becomes empty, and the row ID stays the last URL segment either way.
    val deviceId = Settings.Secure.getString(
        AndroidDeviceCalendarGateway.context.contentResolver,
        Settings.Secure.ANDROID_ID,
    ).orEmpty()
    val writeOverrides = deviceCalendarWriteOverrides()
    val projection = arrayOf(
        CalendarContract.Calendars._ID,
        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
        CalendarContract.Calendars.ACCOUNT_TYPE,
        CalendarContract.Calendars.VISIBLE,
        CalendarContract.Calendars.OWNER_ACCOUNT,
        CalendarContract.Calendars.ACCOUNT_NAME,
        CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        CalendarContract.Calendars.NAME,
    )
    return AndroidDeviceCalendarGateway.context.contentResolver.query(
        CalendarContract.Calendars.CONTENT_URI,
        projection,
        null,
        null,
        null,
    )?.use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                // Column indices follow the projection order: 0 row ID, 1 display name, 2 account
                // type, 3 visible, 4 owner, 5 account name, 6 access level, 7 name.
                val defaultVisible = cursor.getInt(3) != 0
                val calendarId = cursor.getLong(0)
                val calendar = CalendarCollection(
                    url = "device://$deviceId/$calendarId",
                    displayName = cursor.getString(1).orEmpty().ifBlank { "Android-Kalender" },
                    isVisible = defaultVisible,
                    sourceAccount = cursor.getString(4).orEmpty()
                        .ifBlank { cursor.getString(5).orEmpty() },
                    sourceType = cursor.getString(2).orEmpty(),
                    isWritable = cursor.getInt(6) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR,
                )
                val systemReadOnly = isSystemManagedReadOnly(calendar, cursor.getString(7).orEmpty())
                add(
                    calendar.withDeviceReadOnlyOverride(
                        systemReadOnly = systemReadOnly,
                        storedCanCreateEvents = writeOverrides[calendar.url],
                    ),
                )
            }
        }.sortedWith(
            compareByDescending<CalendarCollection> { it.isWritable }
                .thenBy { it.displayName.lowercase() },
        )
    }.orEmpty()
}
