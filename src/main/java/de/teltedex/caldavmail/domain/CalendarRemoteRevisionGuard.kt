package de.teltedex.caldavmail.domain

/**
 * Sorting groups by document id and members by record id makes equal payloads encode identically
 * whatever their order.
 */
internal fun CalendarOriginalSourcePayload.canonicalConflictPayload(): String =
    copy(
        groups = groups
            .sortedBy { it.reference.document.id }
            .map { group ->
                group.copy(
                    members = group.members.sortedBy { it.recordId },
                )
            },
    ).encode()

/**
 * Fixed values make two copies of the same server record compare equal.
 */
internal fun StoredCalendarEvent.canonicalRemoteRecord(): StoredCalendarEvent = copy(
    dirty = false,
    modifiedAtEpochMillis = 0L,
    // Resets local edit state so the record only reflects the server copy.
    localVersion = 1L,
    conflict = null,
)

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("canonicalConflictPayloadOf")
internal fun canonicalConflictPayload(calendarOriginalSourcePayload: CalendarOriginalSourcePayload): String =
    calendarOriginalSourcePayload.canonicalConflictPayload()

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("canonicalRemoteRecordOf")
internal fun canonicalRemoteRecord(storedCalendarEvent: StoredCalendarEvent): StoredCalendarEvent =
    storedCalendarEvent.canonicalRemoteRecord()
