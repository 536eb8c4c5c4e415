package de.teltedex.caldavmail.domain

/**
 * Kompletter Snapshot des kalenderbezogenen Store-Teilzustands.
 */
data class CalendarEventStoreSnapshot(
    val syncRevision: Long = 0L,
    val records: List<StoredCalendarEvent> = emptyList(),
    val cloudUserId: String = "",
    val coreInitialized: Boolean = false,
    val calendars: List<MorgaCalendarDefinition> = emptyList(),
    val calendarCatalogInitialized: Boolean = false,
    val originalSources: List<CalendarOriginalSource> = emptyList(),
    val cloudRecordFormats: Map<String, CalendarCloudRecordFormat> = emptyMap(),
    val cloudSourceFormats: Map<String, CalendarCloudRecordFormat> = emptyMap(),
    val originalSourceConflicts: List<CalendarOriginalSourceConflict> = emptyList(),
    val authoritativeOriginalSourceScopes: Set<String> = emptySet(),
    val calendarTombstones: List<MorgaCalendarDefinition> = emptyList(),
)
