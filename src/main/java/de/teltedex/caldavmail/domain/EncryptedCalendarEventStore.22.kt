package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {
    /**
     * Serializes each read-modify-write so concurrent calls cannot overwrite each other's
     * snapshot.
     */
    private val mutex = Mutex()

    override suspend fun applyMailSignal(
        ownEmail: String,
        event: CalendarEvent,
        signal: CalendarMailSignal,
        cloudEligible: Boolean
    ): CalendarEvent = mutex.withLock {
        val snapshot = read()
        val targetIndex = calendarEventUpsertIndex(snapshot.records, event.calendarId, event)
        val stored = snapshot.records.getOrNull(targetIndex)
        // A deleted record wins: the signal is ignored and the stored event comes back unchanged.
        if (stored?.deleted == true) return@withLock stored.event
        val storedEvent = stored?.event
        val base = if (storedEvent?.origin == CalendarEventOrigin.CALDAV) {
            mergeCalendarEventFromSource(storedEvent, event)
        } else {
            storedEvent ?: event
        }
        val next = applyCalendarSignal(ownEmail, base, signal)
        // An unchanged result skips the write, so nothing is queued for the cloud.
        if (next == base) return@withLock base
        // Checked only after a real change, so a signal that changes nothing still returns while a
        // conflict is pending.
        if (stored?.original != null && stored.conflict != null) {
            throw IllegalArgumentException("Bitte den Kalenderkonflikt vor der Antwortübernahme auflösen.")
        }
        upsertLocked(
            snapshot = snapshot,
            targetCalendarId = next.calendarId,
            sourceId = next.sourceName,
            event = next,
            queueRemote = cloudEligible,
            imported = false,
            respondingAttendee = if (signal.method == "REPLY") signal.sender else null,
            markSeriesMailCanceled = signal.method == "CANCEL"
        )
    }

    // Occurrences of local recurring series matching the given instance that have no stored record yet.
    private fun CalendarEventStoreSnapshot.unstoredLocalOccurrences(
        uid: String,
        organizer: String,
        recurrenceId: String,
        timeZoneId: String,
        includeCancelled: Boolean = false
    ): List<CalendarEvent> {
        if (recurrenceId.isBlank()) return emptyList()
        val masters = records.filter { record ->
            val series = record.event
            !record.deleted &&
                isLocalSeriesMaster(series) &&
                (includeCancelled || series.cancellation == null) &&
                series.uid == uid &&
                series.organizer.equals(organizer, ignoreCase = true)
        }
        if (masters.isEmpty()) return emptyList()
        val targetMillis = calendarRecurrenceEpoch(recurrenceId, timeZoneId)
        // Two days in milliseconds (172,800,000), giving a four-day expansion window centred on
        // the recurrence instant.
        val margin = 2L * 24L * 60L * 60L * 1000L
        return masters.mapNotNull { master ->
            val alreadyStored = records.any { record ->
                record.sourceId == master.sourceId &&
                    calendarEventMatches(record.event, uid, organizer, recurrenceId, timeZoneId)
            }
            // Each source yields at most one occurrence, and none if it already holds that
            // instance.
            if (alreadyStored) return@mapNotNull null
            // The recurrence rule is cleared so the result is a single instance, not a series.
            expandLocalSeries(
                master = master.event,
                exceptions = emptyList(),
                windowStartMillis = targetMillis - margin,
                windowEndMillis = targetMillis + margin
            ).firstOrNull { occurrence ->
                calendarEventMatches(occurrence, uid, organizer, recurrenceId, timeZoneId)
            }?.copy(recurrenceRule = null)
        }
    }

    override suspend fun applyRemote(record: StoredCalendarEvent) {
        // Deleted records send an empty payload, and objectKind is 2 only when an original is
        // kept.
        receiveCloud(
            id = record.recordId,
            remote = CollectionRemote(
                revision = record.remoteRevision,
                encrypted = if (record.deleted) {
                    ""
                } else {
                    CalendarEventStoreCodec.encodeRecord(record)
                },
                deleted = record.deleted,
                objectKind = if (record.original == null) 1 else 2
            )
        )
    }
}
