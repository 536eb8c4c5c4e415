package de.teltedex.caldavmail.domain

const val CALENDAR_ORIGINAL_MAX_BYTES = 64 * 1024 * 1024

const val CALENDAR_ORIGINAL_PART_BYTES = 2 * 1024 * 1024

/**
 * Liest die Termine des Originals, bei gesetzter Zeitzone in deren Kontext.
 * Ohne Komponenten ist das Ergebnis leer.
 */
fun CalendarOriginalDocument.readEvents(): List<CalendarEvent> = when {
    components.isEmpty() -> emptyList()
    reference.interpretationTimeZone.isEmpty() -> readCalendarFile(text)
    else -> readCalendarFileInContext(text, reference.interpretationTimeZone)
}

internal fun originalUtf8(text: String): ByteArray {
    // Each char encodes to at least one UTF-8 byte, so a longer string cannot fit; bytes are still
    // checked because UTF-8 can exceed the char count.
    require(text.length in 1..CALENDAR_ORIGINAL_MAX_BYTES)

    return text
        .encodeToByteArray(throwOnInvalidSequence = true)
        .also { bytes ->
            require(bytes.size in 1..CALENDAR_ORIGINAL_MAX_BYTES) {
                "Das Kalenderoriginal darf höchstens 64 MiB groß sein."
            }
        }
}

internal fun checkedOriginalPart(
    encoded: String,
    part: CalendarOriginalPart,
): ByteArray {
    // Base64 of a full part is at most 2097152 / 3 * 4 + 4 = 2796204 chars, so oversized input is
    // rejected before decoding.
    require(encoded.length <= (CALENDAR_ORIGINAL_PART_BYTES / 3 * 4) + 4)

    return calendarOriginalBytes(encoded).also { bytes ->
        require(
            bytes.size == part.size &&
                calendarOriginalDigest(bytes) == part.digest,
        ) { "Ein Teil des Kalenderoriginals ist verändert." }
    }
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("readEventsOf")
fun readEvents(calendarOriginalDocument: CalendarOriginalDocument): List<CalendarEvent> =
    calendarOriginalDocument.readEvents()
