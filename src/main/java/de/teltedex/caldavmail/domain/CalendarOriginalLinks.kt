/*
 * Checks that calendar events stored with a link to an original calendar document still match that
 * document, and keeps the per-scope list of original sources and calendar edit versions consistent
 * across snapshot changes. Original documents are loaded once per reference and cached as
 * component-to-event maps, which both the source pass and the per-record checks reuse. When a
 * snapshot is derived from an earlier one, original sources are merged from the earlier snapshot
 * and from the current linked records. Any calendar whose source documents, linked members or
 * authoritative status changed is marked dirty with a raised version.
 */
package de.teltedex.caldavmail.domain

suspend fun CalendarOriginalDocuments.validateSnapshot(snapshot: CalendarEventStoreSnapshot) {
    // Keyed by document reference, so several sources naming the same document trigger only one
    // load.
    val controlledEvents = LinkedHashMap<CalendarOriginalReference, Map<CalendarOriginalComponent, CalendarEvent>>()
    snapshot.originalSources.forEach { source ->
        require(source.sourceId.isNotBlank())
        if (!controlledEvents.containsKey(source.document)) {
            val document = load(source.document)
            val events = document.readEvents()
            // Components and parsed events are paired by position, so a count mismatch would
            // misalign every pairing after it.
            require(events.size == document.components.size)
            controlledEvents[source.document] = document.components.zip(events).toMap()
        }
    }
    snapshot.records.forEach { record ->
        validateRecord(controlledEvents, record)
        // Only conflict envelopes whose payload decodes as an original record are checked; other
        // conflicts are skipped.
        record.conflict?.takeIf { CalendarEventStoreCodec.isOriginalRecord(it.payload) }?.let { envelope ->
            val conflictRecord = CalendarEventStoreCodec.decodeRecord(envelope.payload, envelope.revision, envelope.deleted)
            // The conflicting copy must describe the same record, otherwise it would be validated
            // against the wrong member.
            require(conflictRecord.recordId == record.recordId)
            validateRecord(controlledEvents, conflictRecord)
        }
    }
    snapshot.originalSourceConflicts.forEach { conflict ->
        val view = conflict.view()
        // Only sources with format version 2 go through the cohort check; if there are none, the
        // conflict view may not contain any linked record.
        val first = view.sources.filter { it.formatVersion == 2 }
        if (first.isNotEmpty()) validateSourceCohort(first, view.records.filter { it.original != null })
        else require(view.records.none { it.original != null })
    }
}

private suspend fun CalendarOriginalDocuments.validateRecord(
    controlledEvents: MutableMap<CalendarOriginalReference, Map<CalendarOriginalComponent, CalendarEvent>>,
    record: StoredCalendarEvent,
) {
    val link = record.original ?: return
    link.encode()
    // Documents that no listed source names are loaded here on first use and added to the shared
    // cache.
    val events = controlledEvents.getOrPut(link.document) {
        val document = load(link.document)
        val controlled = document.readEvents()
        require(controlled.size == document.components.size)
        document.components.zip(controlled).toMap()
    }
    val controlled = checkNotNull(events[link.component]) { "Die Originalkomponente fehlt im Kalenderdokument." }
    // Compares only the fields an original can carry, so differences in ids, etags, reminders or
    // attendees do not fail the check.
    require(controlled.originalProjection() == record.event.originalProjection()) {
        "Termindaten und Kalenderoriginal stimmen nicht überein."
    }
}

internal fun CalendarEvent.originalProjection(): CalendarEvent {
    // Clears fields that belong to the local store or the feed rather than to the original
    // document, so two projections are equal only when their event content matches.
    val projection = copy(
        calendarId = "",
        uid = "",
        origin = CalendarEventOrigin.MORGA_LOCAL,
        resourceId = "",
        etag = "",
        sourceName = "",
        recurrenceRule = null,
        reminderMinutes = null,
        attendees = emptyList(),
        // A team feed names the series' record; no original holds it.
        teamSeriesRecordId = null,
    )
    // All-day events are compared by calendar day with the zone fixed to UTC, so the same day
    // stored under different zones projects to the same value.
    return if (allDay) {
        projection.copy(
            startEpochMillis = calendarDayInUtc(startEpochMillis, timeZoneId),
            endEpochMillis = calendarDayInUtc(endEpochMillis, timeZoneId),
            timeZoneId = "UTC",
        )
    } else {
        projection
    }
}

fun CalendarEventStoreSnapshot.retainOriginalSources(
    before: CalendarEventStoreSnapshot,
    replacingScopes: Set<String> = emptySet(),
): CalendarEventStoreSnapshot {
    // Keyed by scope and document id; a later put replaces an earlier one, so current sources
    // override those kept from before.
    val sources = LinkedHashMap<Pair<String, String>, CalendarOriginalSource>()
    (before.originalSources.filterNot { it.sourceId in replacingScopes } + originalSources)
        .forEach { sources[it.sourceId to it.document.id] = it }
    // Linked records from before whose scope is neither being replaced nor authoritative keep
    // their source, even if the current snapshot no longer lists it.
    before.records
        .filter { it.original != null && it.sourceId !in replacingScopes && it.sourceId !in before.authoritativeOriginalSourceScopes }
        .groupBy { it.sourceId to it.original!!.document.id }
        .forEach { (scopeAndDocument, records) ->
            if (scopeAndDocument !in sources) {
                // Live records decide the reference; only when every record in the group is
                // deleted are the deleted ones used.
                val references = records.filterNot(StoredCalendarEvent::deleted).ifEmpty { records }
                    .map { it.original!!.document }.distinct()
                // Two distinct references under one document id cannot be merged automatically, so
                // the change is refused.
                require(references.size == 1) {
                    "Die Originalquelle muss vor der Änderung eindeutig zusammengeführt werden."
                }
                sources[scopeAndDocument] = CalendarOriginalSource(scopeAndDocument.first, references.single())
            }
        }
    // Current live linked records win: a single reference overwrites the source, and several
    // references are tolerated only if a source for that key already exists.
    records.filter { !it.deleted && it.original != null }
        .groupBy { it.sourceId to it.original!!.document.id }
        .forEach { (scopeAndDocument, records) ->
            val references = records.map { it.original!!.document }.distinct()
            when {
                references.size == 1 ->
                    sources[scopeAndDocument] = CalendarOriginalSource(scopeAndDocument.first, references.single())
                scopeAndDocument !in sources ->
                    throw IllegalArgumentException("Die Originalquelle ist nicht eindeutig zugeordnet.")
            }
        }
    // Authoritative scopes only grow, taking the union of both snapshots.
    return copy(
        originalSources = sources.values.toList(),
        authoritativeOriginalSourceScopes = authoritativeOriginalSourceScopes + before.authoritativeOriginalSourceScopes,
    )
}

/**
 * A record counts when it has its own link or when its conflict copy is an original record.
 */
internal fun CalendarEventStoreSnapshot.originalReferenceRecordIds(): Set<String> =
    records.filter { it.original != null || it.conflict?.let { envelope ->
        CalendarEventStoreCodec.isOriginalRecord(envelope.payload)
    } == true }.mapTo(HashSet(), StoredCalendarEvent::recordId)

fun CalendarEventStoreSnapshot.markOriginalSourceEdits(
    before: CalendarEventStoreSnapshot,
): CalendarEventStoreSnapshot {
    // With no calendars there is nothing to mark, so the snapshot is returned unchanged.
    if (calendars.isEmpty()) return this
    val beforeDocuments = before.documentsBySource()
    val afterDocuments = documentsBySource()
    val beforeMembers = before.membersBySource()
    val afterMembers = membersBySource()
    val beforeById = before.calendars.associateBy(MorgaCalendarDefinition::id)
    // A calendar is kept unchanged only when its document set, its linked member set and its
    // authoritative status all match the earlier snapshot; otherwise it gets a new version and is
    // marked dirty.
    return copy(
        calendars = calendars.map { calendar ->
            val structureChanged =
                beforeDocuments[calendar.sourceId].orEmpty() == afterDocuments[calendar.sourceId].orEmpty() &&
                    beforeMembers[calendar.sourceId].orEmpty() == afterMembers[calendar.sourceId].orEmpty() &&
                    (calendar.sourceId in before.authoritativeOriginalSourceScopes) ==
                    (calendar.sourceId in authoritativeOriginalSourceScopes)
            if (structureChanged) calendar else {
                val beforeCalendar = beforeById[calendar.id]
                // Guards the increment below from overflowing.
                require(beforeCalendar == null || beforeCalendar.version < Long.MAX_VALUE) {
                    "Die lokale Kalender-Editversion ist ausgeschöpft."
                }
                // Takes the higher of the current version and the earlier one plus one: earlier 5
                // and current 5 give 6, current 9 gives 9; a calendar absent before keeps its own
                // version.
                val editVersion = beforeCalendar?.let { maxOf(calendar.version, it.version + 1) } ?: calendar.version
                calendar.copy(version = editVersion, dirty = true)
            }
        },
    )
}

/**
 * Maps each scope to its set of document references.
 */
private fun CalendarEventStoreSnapshot.documentsBySource() =
    originalSources.groupBy(CalendarOriginalSource::sourceId).mapValues { entry -> entry.value.map { it.document }.toSet() }

/**
 * Maps each scope to its set of record id and link pairs, counting only live linked records.
 */
private fun CalendarEventStoreSnapshot.membersBySource() =
    records.filter { !it.deleted && it.original != null }.groupBy(StoredCalendarEvent::sourceId)
        .mapValues { entry -> entry.value.map { it.recordId to it.original!! }.toSet() }

/**
 * The argument holds record ids that had an original reference before the change.
 */
internal fun CalendarEventStoreSnapshot.requireOriginalRetention(previous: Set<String>) {
    val retained = originalReferenceRecordIds()
    // A record still present whose id was in that set must keep a reference; records that
    // disappeared entirely are not checked here.
    require(records.none { it.recordId in previous && it.recordId !in retained }) {
        "Die Originalzuordnung des Termins darf nicht durch eine ältere Projektion ersetzt werden."
    }
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("originalProjectionOf")
internal fun originalProjection(event: CalendarEvent): CalendarEvent =
    event.originalProjection()

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("markOriginalSourceEditsOf")
fun markOriginalSourceEdits(snapshot: CalendarEventStoreSnapshot, before: CalendarEventStoreSnapshot): CalendarEventStoreSnapshot =
    snapshot.markOriginalSourceEdits(before)

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("originalReferenceRecordIdsOf")
internal fun originalReferenceRecordIds(snapshot: CalendarEventStoreSnapshot): Set<String> =
    snapshot.originalReferenceRecordIds()

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("requireOriginalRetentionOf")
internal fun requireOriginalRetention(snapshot: CalendarEventStoreSnapshot, previous: Set<String>): Unit =
    snapshot.requireOriginalRetention(previous)

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("retainOriginalSourcesOf")
fun retainOriginalSources(snapshot: CalendarEventStoreSnapshot, before: CalendarEventStoreSnapshot, replacingScopes: Set<String> = emptySet()): CalendarEventStoreSnapshot =
    snapshot.retainOriginalSources(before, replacingScopes)

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("validateSnapshotOf")
suspend fun validateSnapshot(originals: CalendarOriginalDocuments, snapshot: CalendarEventStoreSnapshot): Unit =
    originals.validateSnapshot(snapshot)
