package de.teltedex.caldavmail.domain

/** Typed refusal of a native calendar original update. */
class DavDeviceCalendarOriginalUpdateUnsupported(
    val code: String,
    val fields: Set<String> = emptySet(),
) : IllegalStateException(
    "device.calendar.original_update.$code" +
        if (fields.isEmpty()) "" else ":${fields.sorted().joinToString(",")}",
)
