package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {
    private val mutex = Mutex()

    // Collects the non-deleted events of the selected sources that touch the range, with local
    // recurring series expanded into their occurrences.
    private fun CalendarEventStoreSnapshot.eventsInRange(
        sourceIds: Set<String>,
        fromEpochMillis: Long,
        toEpochMillis: Long,
    ): List<CalendarEvent> {
        // Grouping by source keeps cancellations and overrides from matching events of another
        // source.
        return records
            .asSequence()
            .filter { it.sourceId in sourceIds }
            .groupBy { it.sourceId }
            .values
            .flatMap { sourceRecords ->
                val sourceEvents = withCalendarFileCancellations(sourceRecords.filterNot { it.deleted }.map { it.event })
                // Local overrides of single occurrences, keyed by the uid of their series.
                val overridesByBaseUid = sourceEvents
                    .asSequence()
                    .filter { it.origin == CalendarEventOrigin.MORGA_LOCAL && !it.recurrenceId.isNullOrBlank() }
                    .groupBy { calendarBaseUid(it) }
                sourceEvents.flatMap { event ->
                    if (isLocalSeriesMaster(event)) {
                        val overrideIds = overridesByBaseUid[event.uid].orEmpty().mapNotNull { it.recurrenceId }
                        expandLocalSeries(event, overrideIds, fromEpochMillis, toEpochMillis)
                    } else {
                        // Events ending at or before the range start are dropped, except a
                        // zero-length event starting exactly at it; the range end is exclusive.
                        // With range 100..200, event 100..100 is kept, while 50..100 and 200..300
                        // are not.
                        val overlapsRange = !(event.endEpochMillis <= fromEpochMillis && event.startEpochMillis != fromEpochMillis) &&
                            event.startEpochMillis < toEpochMillis
                        if (overlapsRange) listOf(event) else emptyList()
                    }
                }
            }
            .sortedBy { it.startEpochMillis }
    }

    override suspend fun knownSources(): List<CalendarCollection> =
        mutex.withLock { read().knownSources() }

    override suspend fun createMorgaCalendar(name: String): MorgaCalendarDefinition =
        mutex.withLock {
            val calendarName = name.trim()
            // The trimmed name must be 1 to 200 characters; otherwise nothing is written.
            require(calendarName.isNotEmpty() && calendarName.length <= 200) { "Ungültiger MOrga-Kalendername." }
            val definition = MorgaCalendarDefinition(newCalendarRecordId(), calendarName)
            // The read and write share one lock, so concurrent creations cannot drop each other's
            // calendars.
            val current = read()
            write(current.copy(calendars = current.calendars + definition))
            definition
        }
}
