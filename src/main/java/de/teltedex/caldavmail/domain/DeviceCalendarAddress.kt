package de.teltedex.caldavmail.domain

/**
 * Two addresses are equal only when both device and calendarId match.
 */
data class DeviceCalendarAddress(
    val device: String,
    val calendarId: Long
)

/**
 * Reads a device calendar's url, "device://<ANDROID_ID>/<calendar id>" as loadDeviceCalendars
 * builds it; any other url is no device calendar and gives null.
 */
fun deviceCalendarAddress(url: String): DeviceCalendarAddress? {
    if (!url.startsWith("device://")) return null
    val device = url.removePrefix("device://").substringBeforeLast('/', "")
    val calendarId = url.substringAfterLast('/').toLongOrNull() ?: return null
    if (device.isBlank() || device.contains('/')) return null
    return DeviceCalendarAddress(device, calendarId)
}
