package de.teltedex.caldavmail.domain

/**
 * Where one occurrence of a device series sits: the provider's calendar, the series master's row
 * and the occurrence's original start (the provider's ORIGINAL_INSTANCE_TIME).
 */
data class DeviceCalendarOccurrenceKey(
    val calendarId: Long,
    val seriesId: Long,
    val originalStart: Long,
)

/**
 * An occurrence keeps the uid of its series slot, so it is found again after it was moved:
 * "android-<calendar>-<master>-<original start>"; a plain event uses its own row and start.
 */
internal fun androidCalendarEventUid(
    calendarId: Long,
    eventId: Long,
    startEpochMillis: Long,
    originalEventId: Long?,
    originalInstanceTime: Long?,
): String = if (originalEventId != null && originalInstanceTime != null) {
    "android-$calendarId-$originalEventId-$originalInstanceTime"
} else {
    "android-$calendarId-$eventId-$startEpochMillis"
}

/**
 * Only occurrences of a device series have a key: a recurring master's instance or an exception
 * row (its resourceId differs from the series in the uid). Single events give null.
 */
fun deviceCalendarOccurrenceKey(event: CalendarEvent): DeviceCalendarOccurrenceKey? {
    if (event.origin != CalendarEventOrigin.DEVICE_LOCAL) return null
    val parts = event.uid.removePrefix("android-").takeIf { it != event.uid }?.split('-') ?: return null
    if (parts.size != 3) return null
    val key = DeviceCalendarOccurrenceKey(
        calendarId = parts[0].toLongOrNull() ?: return null,
        seriesId = parts[1].toLongOrNull() ?: return null,
        originalStart = parts[2].toLongOrNull() ?: return null,
    )
    val recurring = !event.recurrenceRule.isNullOrBlank()
    return key.takeIf { recurring || event.resourceId != key.seriesId.toString() }
}

@JvmName("occurrenceKeyOf")
fun CalendarEvent.deviceCalendarOccurrenceKey(): DeviceCalendarOccurrenceKey? = deviceCalendarOccurrenceKey(this)

/**
 * The provider stores an exception's length as an RFC 5545 duration: whole days for all-day
 * occurrences, seconds otherwise.
 */
internal fun deviceCalendarExceptionDuration(start: Long, end: Long, allDay: Boolean): String {
    val millis = (end - start).coerceAtLeast(0L)
    return if (allDay) "P${(millis / 86_400_000L).coerceAtLeast(1L)}D" else "P${millis / 1000L}S"
}
