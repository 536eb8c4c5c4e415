package de.teltedex.caldavmail.domain

/**
 * The prefix includes the unit separator, so only the exact namespace matches.
 */
fun String.isMorgaLocalCalendarSource(): Boolean =
    startsWith("@morga.local\u001f")

fun String.isDeviceCalendarSource(): Boolean =
    startsWith("@device.local\u001f")

fun calendarPublicationDeviceToken(deviceId: String): String = secureStorageKeyHash(deviceId)

internal val calendarPublicationPreferences: CalendarPublicationPreferences by lazy {
    CalendarPublicationPreferences(defaultPreferencesStore())
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("isMorgaLocalCalendarSourceOf")
fun isMorgaLocalCalendarSource(string: String): Boolean =
    string.isMorgaLocalCalendarSource()
