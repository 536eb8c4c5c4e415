package de.teltedex.caldavmail.domain

/** Returns the name of the calendar a file source can be copied into, or null if it can't import or has open conflicts. */
fun calendarCopyTarget(snapshot: CalendarEventStoreSnapshot, sourceId: String): String? {
    val calendarId = morgaCalendarRecordId(sourceId) ?: return null
    // Null when no calendar, or more than one calendar, has this id.
    val calendar = snapshot.calendars.singleOrNull { it.id == calendarId }?.name ?: return null
    val fileSourceCanImport = calendarFileSources(snapshot).any { it.id == sourceId && it.canImport }
    // Conflicts are matched on the calendar id, not on the source id.
    val hasConflict = snapshot.originalSourceConflicts.any { calendarId in it.sourceIds }
    val hasOriginal = snapshot.records.any { it.sourceId == sourceId && it.original != null && it.conflict != null }
    return calendar.takeIf { fileSourceCanImport && !hasConflict && !hasOriginal }
}
