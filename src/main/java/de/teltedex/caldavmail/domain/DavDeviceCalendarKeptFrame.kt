package de.teltedex.caldavmail.domain

/**
 * Holds flat nullable string values plus attendee, reminder and property lists as string maps.
 */
class DavDeviceCalendarKeptFrame(
    val values: Map<String, String?>,
    val attendees: List<Map<String, String?>>,
    val reminders: List<Map<String, String?>>,
    val properties: List<Map<String, String?>>
)
