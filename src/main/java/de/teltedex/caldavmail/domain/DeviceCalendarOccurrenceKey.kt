package de.teltedex.caldavmail.domain

/**
 * One occurrence of a device calendar series: the provider row of the series and the occurrence's
 * original start. Grid edits of a device occurrence write an exception for exactly this pair.
 */
data class DeviceCalendarOccurrenceKey(
    val seriesId: Long,
    val originalStart: Long,
)

private val deviceSeriesOccurrenceUid = Regex("android-(-?[0-9]+)-series-([0-9]+)-(-?[0-9]+)")

/**
 * The UID of a device calendar row as queried. Occurrences of a series carry the series row and the
 * original start, so the same occurrence keeps its UID across queries and edits.
 */
fun androidCalendarEventUid(
    calendarId: Long,
    eventId: Long,
    startEpochMillis: Long,
    originalEventId: Long?,
    originalInstanceTime: Long?,
    recurring: Boolean = false,
): String = if (originalEventId != null || originalInstanceTime != null || recurring) {
    "android-$calendarId-series-${originalEventId ?: eventId}-${originalInstanceTime ?: startEpochMillis}"
} else {
    "android-$calendarId-$eventId-$startEpochMillis"
}

/** Null for device events that are not an occurrence of a series, and for all other events. */
fun deviceCalendarOccurrenceKey(event: CalendarEvent): DeviceCalendarOccurrenceKey? {
    if (event.origin != CalendarEventOrigin.DEVICE_LOCAL) return null
    val match = deviceSeriesOccurrenceUid.matchEntire(event.uid) ?: return null
    return DeviceCalendarOccurrenceKey(match.groupValues[2].toLong(), match.groupValues[3].toLong())
}

@JvmName("deviceCalendarOccurrenceKeyOf")
fun CalendarEvent.deviceCalendarOccurrenceKey(): DeviceCalendarOccurrenceKey? = deviceCalendarOccurrenceKey(this)
