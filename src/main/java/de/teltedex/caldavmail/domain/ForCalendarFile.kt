package de.teltedex.caldavmail.domain

fun CalendarEvent.forCalendarFile(): CalendarEvent {
    return when {
        // MORGA_LOCAL is checked first, so local occurrences keep their recurrence id here.
        origin == CalendarEventOrigin.MORGA_LOCAL -> this
        // A stored non-MOrga occurrence is exported as one concrete VEVENT.
        !recurrenceId.isNullOrBlank() -> forCalendarSharing()
        origin == CalendarEventOrigin.DEVICE_LOCAL -> {
            // Device-local events are exported without their recurrence definition.
            copy(
                recurrenceRule = null,
                recurrenceProperties = "",
            )
        }
        else -> this
    }
}

/** Turns a recurrence occurrence into a standalone event with its own UID. */
fun CalendarEvent.forCalendarSharing(): CalendarEvent {
    if (recurrenceId.isNullOrBlank()) return this
    return copy(
        uid = "${calendarBaseUid()}-occurrence-$recurrenceId",
        recurrenceRule = null,
        recurrenceId = null,
        recurrenceProperties = "",
    )
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("forCalendarFileOf")
fun forCalendarFile(event: CalendarEvent): CalendarEvent =
    event.forCalendarFile()
