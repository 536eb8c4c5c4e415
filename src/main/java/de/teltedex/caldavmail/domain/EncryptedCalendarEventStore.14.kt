package de.teltedex.caldavmail.domain

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val root: File,
) : CalendarEventStore {
    private val mutex = Mutex()
    private val originals = CalendarOriginalDocuments(root)
    override suspend fun receiveLocalInvitation(calendar: String, participant: String, answer: InvitationAnswer, sourceId: String): CalendarEvent = mutex.withLock {
        val current = read(); val requestUid = calendarOriginalRequestUid(calendar)
        // Stored originals of this series from this source may carry at most one non-empty
        // interpretation time zone, which is then used to read the request; with none, an empty
        // context is used.
        val contexts = current.records.filter { !it.deleted && it.sourceId == sourceId && calendarBaseUid(it.event) == requestUid }.mapNotNull { it.original?.document?.interpretationTimeZone?.takeIf(String::isNotEmpty) }.distinct()
        require(contexts.size <= 1) { "Die Originalserie besitzt widerspr\u00fcchliche Zeitzonenkontexte." }
        val context = contexts.singleOrNull().orEmpty()
        val requestKeys = inspectGeneratedCalendarExport(calendar, context)
        // A multi-component export is read whole and reduced to its series master, the one without
        // a recurrence id.
        val request = if (requestKeys.size == 1) readReceivedCalendarRequestInContext(calendar, context) else readCalendarFileInContext(calendar, context).single { it.recurrenceId.isNullOrBlank() }
        val requestKey = requestKeys.singleOrNull() ?: requestKeys.single { it.recurrenceId.isEmpty() }
        val source = calendarFileSources(current).firstOrNull { it.id == sourceId && it.canImport } ?: error("Der verkn\u00fcpfte MOrga-Kalender ist noch nicht verf\u00fcgbar.")
        val family = current.records.filter { !it.deleted && it.sourceId == sourceId && calendarBaseUid(it.event) == calendarBaseUid(request) }
        // A whole-series request is answered through the original-bound local series master, if there is exactly one.
        if (request.recurrenceId.isNullOrBlank()) family.singleOrNull { it.original != null && it.event.recurrenceId.isNullOrBlank() }?.let { stored ->
            val next = receiveOriginalSeriesRequest(originals, current, stored, calendar, participant, answer, true)
            // The store is rewritten only when the series handler changed something.
            if (next != current) write(next); return@withLock next.records.single { it.recordId == stored.recordId }.event
        }
        require(requestKeys.size == 1) { "F\u00fcr die vollst\u00e4ndige Einladung fehlt eine eindeutig originalgebundene lokale Serie." }
        // The organizer comparison ignores case.
        check(family.all { it.event.organizer.equals(request.organizer, true) }) { "Der Termin ist einem anderen Einladenden zugeordnet." }
        // Adding the pair replaces any earlier status this participant had in the request.
        val event = request.copy(sourceId = sourceId, origin = CalendarEventOrigin.MORGA_LOCAL, sourceName = source.name, answer = answer, attendeeStatuses = request.attendeeStatuses + (participant to answer))
        // Records whose original component is the same occurrence as the request key.
        val matching = current.records.filter { record -> val key = record.original?.component; record.sourceId == sourceId && key != null && key.uid == requestKey.uid && key.valueType == requestKey.valueType && ((key.recurrenceId.isEmpty() && requestKey.recurrenceId.isEmpty()) || (key.recurrenceId.isNotEmpty() && requestKey.recurrenceId.isNotEmpty() && calendarRecurrenceMatches(record.event.recurrenceId.orEmpty(), record.event.timeZoneId, request.recurrenceId.orEmpty(), request.timeZoneId))) }
        // Non-deleted matches win; deleted ones are reused only when nothing live matches.
        val candidates = matching.filterNot { it.deleted }.ifEmpty { matching }
        require(candidates.size <= 1) { "Das urspr\u00fcngliche Terminvorkommen ist nicht eindeutig zugeordnet." }
        val existing = candidates.singleOrNull() ?: current.records.getOrNull(calendarEventUpsertIndex(current.records, sourceId, event))
        val versionBasis = existing?.event ?: family.filter { it.event.recurrenceId.isNullOrBlank() }.let { masters -> require(masters.size <= 1) { "Die zugeh\u00f6rige Terminserie ist nicht eindeutig zugeordnet." }; masters.singleOrNull()?.event }
        // An equal sequence is accepted, so the same version can be received again; only a stored
        // newer sequence is refused.
        check(versionBasis == null || versionBasis.sequence <= request.sequence) { "Im Kalender liegt bereits eine neuere Version dieses Termins." }
        if (existing?.original != null) {
            val next = receiveStoredOriginalRequest(originals, current, existing, calendar, participant, answer, true)
            if (next != current) write(next); return@withLock next.records.single { it.recordId == existing.recordId }.event
        }
        require(event.recurrenceId.isNullOrBlank() || existing != null || family.any { isLocalSeriesMaster(it.event) }) { "Die zugeh\u00f6rige Terminserie wurde nicht gefunden." }
        // A single occurrence of an original-bound series becomes a new record next to its master.
        if (!event.recurrenceId.isNullOrBlank() && family.any { it.original != null }) {
            val masters = family.filter { it.original != null && isLocalSeriesMaster(it.event) }
            require(masters.size == 1 && existing == null) { "Das urspr\u00fcngliche Serienvorkommen ist nicht eindeutig zugeordnet." }
            require(current.records.none { record -> record.sourceId == sourceId && calendarBaseUid(record.event) == requestKey.uid && !record.event.recurrenceId.isNullOrBlank() && calendarRecurrenceMatches(record.event.recurrenceId.orEmpty(), record.event.timeZoneId, request.recurrenceId.orEmpty(), request.timeZoneId) }) { "F\u00fcr dieses Serienvorkommen liegt bereits eine gespeicherte Fassung vor." }
            val next = receiveNewOriginalRequest(originals, current, masters.single(), calendar, participant, answer, true)
            // Unlike the other paths, this one always writes, because a record is always added.
            write(next)
            // The newly created occurrence is found as the only record id absent from the state
            // read before writing; single() fails if none or several were added.
            val previousIds = current.records.mapTo(HashSet()) { it.recordId }
            return@withLock next.records.single { it.recordId !in previousIds }.event
        }
        // Without a stored original, the plain event is upserted and not marked eligible for a
        // local document.
        upsertLocked(current = current, sourceId = sourceId, sourceName = source.name, event = event, stored = true, localDocumentEligible = false)
    }
}
