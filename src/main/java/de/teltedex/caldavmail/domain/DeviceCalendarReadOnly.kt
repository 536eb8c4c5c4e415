package de.teltedex.caldavmail.domain

import android.content.Context

private const val DEVICE_CALENDAR_WRITE = "device_calendar_write"

/**
 * The user's own "read only" choice per device calendar url (true = may create events), kept
 * apart from the provider's access level.
 */
internal fun deviceCalendarWriteOverrides(): Map<String, Boolean> =
    AndroidStorageEnvironment.applicationContext()
        .getSharedPreferences(DEVICE_CALENDAR_WRITE, Context.MODE_PRIVATE)
        .all
        .mapNotNull { (url, value) -> (value as? Boolean)?.let { url to it } }
        .toMap()

/**
 * Marks a device calendar read only in this app, or writable again when the provider allows it.
 */
suspend fun setDeviceCalendarReadOnly(calendar: CalendarCollection, readOnly: Boolean) {
    check(readOnly || calendar.providerAllowsWrite) { "Dieser Android-Kalender ist schreibgeschützt." }
    AndroidStorageEnvironment.applicationContext()
        .getSharedPreferences(DEVICE_CALENDAR_WRITE, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(calendar.url, !readOnly)
        .apply()
}

/**
 * Calendars the system fills itself (holidays, birthdays) take no events, whatever their access
 * level says.
 */
internal fun isSystemManagedReadOnly(calendar: CalendarCollection, name: String): Boolean =
    calendar.sourceAccount.startsWith("holidays_account", ignoreCase = true) ||
        name.endsWith("@group.v.calendar.google.com", ignoreCase = true)

internal fun CalendarCollection.withDeviceReadOnlyOverride(
    systemReadOnly: Boolean,
    storedCanCreateEvents: Boolean?,
): CalendarCollection {
    val providerWrite = isWritable && !systemReadOnly
    return copy(
        isWritable = providerWrite && (storedCanCreateEvents ?: true),
        providerAllowsWrite = providerWrite,
    )
}
