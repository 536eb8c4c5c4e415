/*
 * Builds a legacy baseline string from a projected event, encoding native values, attendees (both
 * derived with owner), then the event's reminders.
 */
@file:JvmName("DavDeviceCalendarNativeBaselineKt")

package de.teltedex.caldavmail.domain

fun davCalendarLegacyProjectionBaseline(
    event: DavDeviceProjectedCalendarEvent,
    owner: String,
): String = CollectionFields.encode(
    encodeDavCalendarValues(davCalendarNativeValues(event, owner)),
    encodeDavCalendarChildren(davCalendarNativeAttendees(event, owner)),
    encodeDavCalendarChildren(event.reminders),
)
