/*
 * Builds the calendar file source list and the per-source event lists used for calendar file
 * import and export, all from stored event records. calendarFileSources puts the default source
 * first, then the other defined calendars, then any remaining record sources. The snapshot
 * extension also drops tombstoned calendars. calendarFileEntries keeps a source's live records,
 * passes series cancellations down to occurrences, turns local occurrences without a master into
 * standalone events, and sorts the result by start. The plain-function wrappers apply the same
 * rules under separate JVM names.
 */
package de.teltedex.caldavmail.domain

/**
 * Id of the source that always heads the list from calendarFileSources; record groups carrying
 * this id are never listed a second time.
 */
val defaultCalendarFileSourceId: String = calendarSelectionId("@morga.local", "morga://local")

fun CalendarEventStoreSnapshot.calendarFileSources(): List<CalendarFileSource> {
    // Tombstoned calendars are removed by source id, so a deleted calendar vanishes even while
    // live records still carry its id.
    val deletedSourceIds = calendarTombstones.mapTo(mutableSetOf(), MorgaCalendarDefinition::sourceId)
    return calendarFileSources(records, calendars).filter { source -> source.id !in deletedSourceIds }
}

fun calendarFileSources(
    records: List<StoredCalendarEvent>,
    calendars: List<MorgaCalendarDefinition> = emptyList(),
): List<CalendarFileSource> {
    // The calendar with this id only supplies the default source's name; without it the fixed
    // fallback name is used.
    val defaultCalendar = calendars.firstOrNull { calendar -> calendar.id == "00000000-0000-4000-8000-000000000000" }
    val result = mutableListOf(
        CalendarFileSource(
            id = defaultCalendarFileSourceId,
            name = defaultCalendar?.name ?: "MOrga",
            canImport = true,
        ),
    )
    // Every other defined calendar becomes an importable source in the given order, even if it has
    // no records.
    result += calendars
        .filterNot { calendar -> calendar.id == "00000000-0000-4000-8000-000000000000" }
        .map { calendar ->
            CalendarFileSource(
                id = calendar.sourceId,
                name = calendar.name,
                canImport = true,
            )
        }
    // Record groups whose id is the default or a defined calendar are already listed, so only the
    // remaining sources are added below.
    val registeredSourceIds = calendars.mapTo(mutableSetOf()) { calendar -> calendar.sourceId }
    result += records
        .filterNot { record -> record.deleted }
        .groupBy { record -> record.sourceId }
        .mapNotNull { (sourceId, sourceRecords) ->
            if (sourceId == defaultCalendarFileSourceId || sourceId in registeredSourceIds) return@mapNotNull null
            // The name comes from the group's first record, with the source id used when that name
            // is blank.
            val sourceName = sourceRecords.first().event.sourceName.ifBlank { sourceId }
            // The source can be imported only if all its live records have local origin; a single
            // record from another origin makes canImport false.
            CalendarFileSource(
                id = sourceId,
                name = sourceName,
                canImport = sourceRecords.all { record ->
                    record.event.origin == CalendarEventOrigin.MORGA_LOCAL
                },
            )
        }
    return result
}

fun calendarFileEvents(
    records: List<StoredCalendarEvent>,
    sourceId: String,
): List<CalendarEvent> {
    // Keeps only the export event of each pair, so orphaned local occurrences arrive here already
    // flattened.
    return calendarFileEntries(records, sourceId).map { (_, event) -> event }
}

fun calendarFileEntries(
    records: List<StoredCalendarEvent>,
    sourceId: String,
): List<Pair<StoredCalendarEvent, CalendarEvent>> {
    // Deleted records are filtered out before the zip, and withCalendarFileCancellations returns a
    // list of the same length, so records and events stay paired by index.
    val sourceRecords = records
        .filter { record -> record.sourceId == sourceId && !record.deleted }
    val events = sourceRecords.map { record -> record.event }
    // An occurrence whose base uid is missing from this set has no local master, which triggers
    // the standalone copy below.
    val localSeriesUids = events.asSequence()
        .filter(CalendarEvent::isLocalSeriesMaster)
        .map(CalendarEvent::uid)
        .toSet()
    return sourceRecords
        .zip(events.withCalendarFileCancellations())
        .map { (record, event) ->
            val exportEvent = if (
                event.origin == CalendarEventOrigin.MORGA_LOCAL &&
                event.recurrenceId != null &&
                event.calendarBaseUid() !in localSeriesUids
            ) {
                // Local occurrences without a local series master are exported as standalone events.
                event.copy(
                    recurrenceRule = null,
                    recurrenceId = null,
                    recurrenceProperties = "",
                )
            } else {
                event
            }
            record to exportEvent
        }
        .sortedBy { (_, event) -> event.startEpochMillis }
}

fun List<CalendarEvent>.withCalendarFileCancellations(
    existingEvents: List<CalendarEvent> = emptyList(),
): List<CalendarEvent> {
    fun CalendarEvent.baseUid(): String = calendarBaseUid()

    // Existing events come first, so distinctBy keeps their master over a master with the same uid
    // in this list. A cancellation counts only if its sequence is at least the master's.
    val cancellations = (existingEvents.asSequence() + asSequence())
        .filter { event -> event.recurrenceId.isNullOrBlank() && (!event.recurrenceRule.isNullOrBlank() || event.recurrenceProperties.isNotBlank()) }
        .distinctBy(CalendarEvent::uid)
        .mapNotNull { event -> event.cancellation?.takeIf { it.sequence >= event.sequence }?.let { event.uid to it } }
        .toMap()
    // When no series is cancelled, the same list instance is returned.
    if (cancellations.isEmpty()) return this

    return map { event ->
        // Occurrences inherit the series cancellation unless they carry a newer one themselves.
        val inherited = if (event.recurrenceId.isNullOrBlank()) null else cancellations[event.baseUid()]
        if (inherited == null ||
            inherited.sequence < event.sequence ||
            event.cancellation?.let { current ->
                current.sequence > inherited.sequence ||
                    (current.sequence == inherited.sequence && current.stamp >= inherited.stamp)
            } == true
        ) {
            event
        } else {
            event.copy(cancellation = inherited)
        }
    }
}

/**
 * A master needs local origin, no recurrence id, and either a rule or recurrence properties.
 */
fun CalendarEvent.isLocalSeriesMaster(): Boolean {
    return origin == CalendarEventOrigin.MORGA_LOCAL &&
        recurrenceId.isNullOrBlank() &&
        (!recurrenceRule.isNullOrBlank() || recurrenceProperties.isNotBlank())
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("isLocalSeriesMasterOf")
fun isLocalSeriesMaster(event: CalendarEvent): Boolean =
    event.isLocalSeriesMaster()

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("withCalendarFileCancellationsOf")
fun withCalendarFileCancellations(events: List<CalendarEvent>, existingEvents: List<CalendarEvent> = emptyList()): List<CalendarEvent> =
    events.withCalendarFileCancellations(existingEvents)

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("calendarFileSourcesOf")
fun calendarFileSources(snapshot: CalendarEventStoreSnapshot): List<CalendarFileSource> =
    snapshot.calendarFileSources()
