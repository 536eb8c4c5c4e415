package de.teltedex.caldavmail.domain

/* ---- Sync annotations ------------------------------------------------ */

/** Inventory collection of a calendar record: own calendars by record id, all others as external. */
fun calendarInventoryCollection(record: StoredCalendarEvent): MorgaOwnedCollection =
    if (record.event.origin == CalendarEventOrigin.MORGA_LOCAL) {
        // Local records whose source has no Morga calendar record id throw instead of being listed
        // as external.
        MorgaOwnedCollection(morgaCalendarRecordId(record.sourceId) ?: throw IllegalArgumentException("Unbekannte eigene Kalenderquelle."), "calendar", "morga")
    } else {
        // Every non-local origin is grouped under an external id derived from its source id.
        MorgaOwnedCollection(externalCalendarInventoryId(record.sourceId), "calendar", "external")
    }
