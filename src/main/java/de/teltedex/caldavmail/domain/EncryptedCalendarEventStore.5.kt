package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {
    private val mutex = Mutex()

    override suspend fun importLocalEvents(
        events: List<CalendarEvent>,
        cloudEligible: Boolean,
        targetSourceId: String,
        cloudUserId: String?
    ): CalendarImportResult = mutex.withLock {
        // Read and write stay under the mutex.
        val current = read()
        // A store without an owner, or with the same owner, accepts the import.
        require(
            !cloudEligible || cloudUserId == null ||
                current.cloudUserId.isEmpty() || current.cloudUserId == cloudUserId
        ) {
            "Der Kalenderspeicher ist bereits einem anderen MOrga-Benutzer zugeordnet."
        }
        val target = calendarFileSources(current).firstOrNull { source ->
            source.id == targetSourceId && source.canImport
        } ?: throw IllegalArgumentException(
            "Der Zielkalender für den Import ist nicht verfügbar."
        )

        // Stamps an event as a local MOrga event of the target calendar.
        fun CalendarEvent.asImported(): CalendarEvent = copy(
            sourceId = target.id,
            origin = CalendarEventOrigin.MORGA_LOCAL,
            sourceName = target.name,
            remoteHref = "",
            etag = ""
        )

        val existingEvents = current.records
            .filter { stored -> stored.sourceId == target.id && !stored.deleted }
            .map(StoredCalendarEvent::event)
        val occupied = existingEvents
            .groupBy { event -> event.uid to event.recurrenceId }
            .toMutableMap()
        var skipped = 0
        val createdAt = currentMorgaEpochMillis()
        val inserted = withCalendarFileCancellations(events, existingEvents).mapNotNull { event ->
            val key = event.uid to event.recurrenceId
            val imported = event.asImported()
            if (key in occupied) {
                // Bestehende Termine werden nicht überschrieben; abweichende Inhalte zählen als Konflikt.
                val comparable = imported.copy(extraProperties = emptyMap())
                // Stored events are restamped before comparing and extraProperties are ignored, so
                // only differing content counts as a change, not source, href or etag.
                if (occupied[key].orEmpty().any { existing ->
                        existing.asImported().copy(extraProperties = emptyMap()) != comparable
                    }
                ) {
                    skipped += 1
                }
                null
            } else {
                // Registering each new key makes later events in the same batch with that uid and
                // recurrenceId count as existing, so they are never inserted twice.
                occupied[key] = listOf(imported)
                StoredCalendarEvent(
                    id = newCalendarRecordId(),
                    sourceId = target.id,
                    event = imported,
                    cloudEligible = cloudEligible,
                    createdAtEpochMillis = createdAt
                )
            }
        }
        // Deleted records count toward the limit; on failure nothing is written.
        if (current.records.size + inserted.size > 100_000) {
            throw IllegalArgumentException(
                "Der Terminspeicher hat seine maximale Größe erreicht."
            )
        }
        if (inserted.isNotEmpty()) {
            // Only cloud-eligible imports take over ownership.
            val cloudOwner = cloudUserId?.takeIf { cloudEligible } ?: current.cloudUserId
            write(
                current.copy(
                    records = current.records + inserted,
                    cloudUserId = cloudOwner
                )
            )
        }
        CalendarImportResult(
            importedEvents = inserted.size,
            skippedDuplicateEvents = events.size - inserted.size - skipped,
            skippedChangedEvents = skipped
        )
    }
}
