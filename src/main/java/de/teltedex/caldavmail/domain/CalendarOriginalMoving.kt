/*
 * Moves a recurring event family (the master plus its overrides), which is backed by stored
 * original iCalendar documents, into another calendar source. The series is exported from its
 * current source and patched with the edited master only if that changed. It is then republished
 * under one interpretation time zone, and each record is re-linked to its matching published
 * component once nothing is found lost. Old original records are then removed and the moved
 * records are merged back in the snapshot's record order.
 */
package de.teltedex.caldavmail.domain

internal suspend fun CalendarOriginalDocuments.moveStoredOriginalFamily(snapshot: CalendarEventStoreSnapshot, series: List<StoredCalendarEvent>, edited: CalendarEvent, cloudEligible: Boolean): CalendarEventStoreSnapshot {
    // single throws unless exactly one record has a blank recurrence id.
    val master = series.single { it.event.recurrenceId.isNullOrBlank() }
    require(series.all { !it.deleted && it.conflict == null })
    val scopes = setOf(master.sourceId, edited.calendarId)
    // A pending conflict in either the old source or the target calendar blocks the move.
    require(snapshot.originalSourceConflicts.none { conflict -> conflict.sourceIds.any { morgaCalendarSourceId(it) in scopes } }) { "Bitte zuerst den Kalenderkonflikt der Ausgangs- oder Zielquelle auflösen." }
    // The narrowed snapshot holds only the series records and this source's documents they
    // reference, so the export covers exactly the family, as the count check confirms.
    val selected = snapshot.copy(
        records = series,
        originalSources = snapshot.originalSources.filter { it.sourceId == master.sourceId && it.document.id in series.mapNotNull { item -> item.original?.document?.id }.toSet() }
    )
    val export = exportSnapshot(selected, master.sourceId, false)
    require(export.eventCount == series.size)
    // A null patch republishes the exported calendar unchanged.
    val patch = if (originalProjection(edited) == originalProjection(master.event)) null else edited
    // Empty zones are ignored, so one named zone plus several empty ones still yields that zone.
    val zoneCandidates = series.mapNotNull { it.original?.document?.interpretationTimeZone?.ifEmpty { null } }.distinct()
    require(zoneCandidates.size <= 1) { "Die Originalserie besitzt widersprüchliche Zeitzonenkontexte." }
    val zone = zoneCandidates.singleOrNull() ?: calendarOriginalDefaultTimeZone()
    val prepared = prepareCalendarOriginalMove(export.icalendar, patch, zone)
    val published = publish(prepared, interpretationTimeZone = zone)
    val parsed = published.components.zip(published.readEvents())
    require(parsed.size == series.size)
    val now = currentMorgaEpochMillis()
    val updated = series.associate { item ->
        val eventPatch = if (item.recordId == master.recordId) edited else item.event
        // Each record must match exactly one parsed event by base uid and recurrence id, otherwise
        // single throws.
        val (component, read) = parsed.single { (_, value) -> calendarBaseUid(value) == calendarBaseUid(eventPatch) && value.recurrenceId == eventPatch.recurrenceId }
        // Timed events are compared using the zone the published copy reports.
        val expected = if (eventPatch.allDay) originalProjection(eventPatch) else originalProjection(eventPatch.copy(timeZoneId = read.timeZoneId))
        require(expected == originalProjection(read)) { "Der verschobene Terminbestand kann nicht vollständig im Original erhalten werden." }
        // All-day events also take the published start and end.
        val retainedPatch = if (eventPatch.allDay) eventPatch.copy(startEpochMillis = read.startEpochMillis, endEpochMillis = read.endEpochMillis, timeZoneId = read.timeZoneId) else eventPatch.copy(timeZoneId = read.timeZoneId)
        item.recordId to item.copy(sourceId = edited.calendarId, event = retainedPatch.copy(calendarId = edited.calendarId, sourceName = edited.sourceName), dirty = item.dirty || cloudEligible, modifiedAtEpochMillis = now, localVersion = item.localVersion + 1L, original = CalendarOriginalLink(published.reference, component))
    }
    val source = removeStoredOriginalRecords(snapshot, updated.keys, cloudEligible)
    val movedById = source.records.associateBy { it.recordId }
    // Records outside the series must still exist after removal, or getValue throws.
    return source.copy(records = snapshot.records.map { updated[it.recordId] ?: movedById.getValue(it.recordId) })
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("moveStoredOriginalFamilyOf")
internal suspend fun moveStoredOriginalFamily(originals: CalendarOriginalDocuments, snapshot: CalendarEventStoreSnapshot, series: List<StoredCalendarEvent>, edited: CalendarEvent, cloudEligible: Boolean): CalendarEventStoreSnapshot =
    originals.moveStoredOriginalFamily(snapshot, series, edited, cloudEligible)
