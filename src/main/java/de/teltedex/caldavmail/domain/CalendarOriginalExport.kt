/*
 * Exports one source's calendar records from a store snapshot as a calendar file, optionally
 * limited to a set of record IDs. Records linked to original documents are exported by loading
 * those documents and marking which components to keep, with any cancellation changes; records
 * without such a link are written as generated parts. When no original documents apply, the whole
 * selection is written as one generated file. The function rejects unresolved conflicts on
 * original records and checks that the final event count matches the selection.
 */
package de.teltedex.caldavmail.domain

suspend fun CalendarOriginalDocuments.exportSnapshot(
    snapshot: CalendarEventStoreSnapshot,
    sourceId: String,
    inheritCancellations: Boolean = true,
    selectedRecordIds: Set<String>? = null,
): CalendarFileExport {
    validateOriginalSourceScopes(snapshot)
    val sourceRecords = snapshot.records.filter { it.sourceId == sourceId }
    // With inheritCancellations the rows come from calendarFileEntries; otherwise each non-deleted
    // record is paired with its own event and sorted by start time.
    val rows = if (inheritCancellations) {
        calendarFileEntries(sourceRecords, sourceId)
    } else {
        sourceRecords.filterNot { it.deleted }
            .map { it to it.event }
            .sortedBy { it.second.startEpochMillis }
    }
    // A selection must be non-empty and may only name record IDs present in rows; with
    // inheritCancellations false, for example, a deleted record's ID fails here.
    require(selectedRecordIds == null || selectedRecordIds.isNotEmpty() && rows.map { it.first.recordId }.containsAll(selectedRecordIds))
    val exported = rows.filter { selectedRecordIds == null || it.first.recordId in selectedRecordIds }
    val originalRecords = sourceRecords.filter {
        it.original != null && (selectedRecordIds == null || it.recordId in selectedRecordIds)
    }
    val originalFamilies = originalRecords.map { requireNotNull(it.original).document.id }.toSet()
    // A selection keeps only the raw sources whose document belongs to a family of a selected
    // record.
    val liveRawSources = snapshot.originalSources.filter {
        it.sourceId == sourceId && (selectedRecordIds == null || it.document.id in originalFamilies)
    }
    // Without any original documents the selection is written as a freshly generated calendar file.
    if (originalRecords.isEmpty() && liveRawSources.isEmpty()) {
        // The generated fallback still fails if a non-deleted record holds a conflict whose
        // payload is an original record.
        val unresolvedOriginal = sourceRecords.any {
            !it.deleted && it.conflict?.let { conflict -> CalendarEventStoreCodec.isOriginalRecord(conflict.payload) } == true
        }
        require(!unresolvedOriginal) {
            "Bitte den Kalenderkonflikt vor dem Export auflösen."
        }
        val generated = writeCalendarFile(exported.map(Pair<*, CalendarEvent>::second))
        return CalendarFileExport(generated, exported.size)
    }
    // A conflict blocks the export when the row's record links an original, or when the conflict
    // payload is itself an original record.
    require(exported.none {
        val conflict = it.first.conflict
        conflict != null && (it.first.original != null || CalendarEventStoreCodec.isOriginalRecord(conflict.payload))
    }) { "Bitte den Kalenderkonflikt vor dem Originalexport auflösen." }
    val parts = mutableListOf<CalendarOriginalExportPart>()
    val byDocument = originalRecords.groupBy { requireNotNull(it.original).document.id }
    // For authoritative scopes, a family whose records are all deleted is skipped unless a raw
    // source for it exists.
    val liveDocuments = if (sourceId in snapshot.authoritativeOriginalSourceScopes) {
        byDocument.filterValues { records -> records.any { !it.deleted } }.keys
    } else byDocument.keys
    for (familyId in (liveRawSources.map { it.document.id } + liveDocuments).distinct()) {
        val family = byDocument[familyId].orEmpty()
        val live = family.filterNot { it.deleted }
        // singleOrNull yields null when no raw source, or more than one, matches the family.
        val liveSource = liveRawSources.singleOrNull { it.document.id == familyId }
        // Without a raw source and with every record deleted, the deleted records' documents
        // become the targets.
        val targets = listOfNotNull(liveSource?.document) + (if (liveSource != null) live else live.ifEmpty { family })
            .map { requireNotNull(it.original).document }
        for (target in targets.distinct()) {
            val document = load(target)
            val selected = exported.filter { it.first.original?.document == target }.map { (record, event) ->
                val link = requireNotNull(record.original)
                CalendarOriginalExportSelection(
                    component = link.component,
                    standaloneUid = if (
                        record.event.recurrenceId != null && event.recurrenceId == null
                    ) calendarBaseUid(forCalendarFile(event)) else "",
                    cancellation = event.cancellation.takeIf { it != record.event.cancellation },
                )
            }
            parts += CalendarOriginalExportPart(
                documentId = familyId,
                text = document.text,
                selected = selected,
                interpretationTimeZone = target.interpretationTimeZone,
            )
        }
    }
    // Records without an original document become generated parts, one per base UID.
    exported
        .filter { it.first.original == null }
        .map { it.second }
        .groupBy { calendarBaseUid(forCalendarFile(it)) }
        .values
        .forEachIndexed { index, events ->
            val text = writeCalendarFile(events)
            // The index is the group's position, so IDs run legacy:0, legacy:1 and so on.
            parts += CalendarOriginalExportPart(
                documentId = "legacy:$index",
                text = text,
                selected = inspectGeneratedCalendarExport(text, "")
                    .map { CalendarOriginalExportSelection(it) },
                generated = true,
            )
        }
    // Each selected row must come out as one event; a component lost in the original documents
    // makes the counts differ and fails here.
    return exportCalendarOriginalDocuments(parts).also {
        require(it.eventCount == exported.size) {
            "Die Originalauswahl konnte nicht vollständig exportiert werden."
        }
    }
}
