/*
 * Applies an incoming REPLY signal to one event in a team calendar, either a master event stored
 * directly in its record or an event whose calendar has an original source. The invoke operator
 * fetches the one targeted calendar, finds the record and its detail event, and checks that the
 * configured organizer owns it. It then picks the master or a single occurrence by recurrence id
 * and compares sequence numbers. It merges the reply through applyCalendarSignal and writes back
 * only when something changed. It returns false when the calendar is missing or read-only, the
 * event is not writable, or the reply's sequence is newer than the stored one, and true otherwise.
 */
package de.teltedex.caldavmail.domain

internal class TeamCalendarReplyApplication(
    private val signal: CalendarMailSignal,
    private val target: TeamInvitationTarget,
    private val controller: MorgaCloudController,
    private val organizer: String
) {
    suspend operator fun invoke(session: MorgaCloudSession, key: String): Boolean {
        // Throws IllegalArgumentException unless the signal is a REPLY whose uid resolves to this
        // instance's target.
        require(signal.method == "REPLY" && signal.uid.teamInvitationTarget() == target)
        val registry = listOf(target.calendarId)
        // singleOrNull yields null for zero or several matches, so either case returns false.
        val calendar = controller.readTeamCalendarFeeds(session, key, registry, registry)
            .singleOrNull { it.id == target.calendarId } ?: return false
        if (!calendar.canWrite) return false
        // A record that no longer exists counts as handled: the method returns true and writes
        // nothing.
        val record = calendar.records.singleOrNull { it.id == target.recordId } ?: return true
        val event = calendar.detailEvent(record)
        if (calendar.originalSource == null) {
            if (!event.canWriteTeamEvent()) return false
            // Organizer comparison ignores case; replies for events another organizer owns are
            // dropped but still return true.
            if (!event.organizer.equals(organizer, true)) return true
            // Swapping in the stored event's uid lets the match helpers compare the signal against
            // this event.
            val targetedSignal = signal.copy(uid = event.uid)
            val updatedEvent: CalendarEvent
            if (signal.recurrenceId.isNotBlank()) {
                if (!isLocalSeriesMaster(event)) return true
                // Prefers an override already stored on the master, matched on recurrence id with
                // each side's own time zone.
                val existingOccurrence = event.teamOccurrenceOverrides.firstOrNull {
                    calendarRecurrenceMatches(it.recurrenceId.orEmpty(), event.timeZoneId, signal.recurrenceId, signal.timeZoneId)
                } ?: run {
                    // A recurrence id that cannot be turned into an epoch ends processing with
                    // true.
                    val signalOccurrence = runCatching {
                        calendarRecurrenceEpoch(signal.recurrenceId, signal.timeZoneId)
                    }.getOrElse { return true }
                    // Search two days to either side of the signalled occurrence
                    val occurrenceSearchMargin = 172_800_000L
                    // For an occurrence at epoch T, the query covers T − 172,800,000 to T +
                    // 172,800,000 ms.
                    calendar.eventsInRange(
                        signalOccurrence - occurrenceSearchMargin,
                        signalOccurrence + occurrenceSearchMargin,
                        calendar.name,
                        ""
                    ).firstOrNull {
                        it.resourceId == record.id && calendarSignalMatches(it, targetedSignal)
                    } ?: return true
                }
                // If the sender is an attendee of the master, the master's sequence also applies,
                // e.g. master 3 and occurrence 1 give 3. Otherwise only the occurrence's own
                // sequence counts.
                val effectiveOccurrenceSequence = if (event.attendees.any { it.equals(signal.sender, true) }) {
                    maxOf(event.sequence, existingOccurrence.sequence)
                } else {
                    existingOccurrence.sequence
                }
                val storedOccurrence = existingOccurrence.copy(
                    organizer = event.organizer,
                    sequence = effectiveOccurrenceSequence
                )
                // A reply carrying a higher sequence than the stored one is not applied and
                // returns false.
                if (signal.sequence > storedOccurrence.sequence) return false
                val resolvedOccurrence = applyCalendarSignal(organizer, storedOccurrence, targetedSignal)
                updatedEvent = if (resolvedOccurrence != storedOccurrence) {
                    // The merged occurrence keeps its own stored sequence, so the borrowed master
                    // sequence is not persisted.
                    event.replacingTeamOccurrence(existingOccurrence, resolvedOccurrence.copy(sequence = existingOccurrence.sequence))
                } else {
                    event
                }
            } else {
                if (signal.sequence > event.sequence) return false
                val resolvedMaster = applyCalendarSignal(organizer, event, targetedSignal)
                if (resolvedMaster != event) {
                    // Removes every case-insensitive spelling of the attendee so the re-added key
                    // is not duplicated.
                    fun Map<String, InvitationAnswer>.withoutAttendee(attendee: String) = filterKeys { !it.equals(attendee, true) }
                    // Copies the sender's new master status into each override that lists the
                    // sender and has no per-occurrence response revision for them.
                    val updatedOverrides = event.teamOccurrenceOverrides.map { occurrence ->
                        val attendee = occurrence.attendees.firstOrNull { it.equals(signal.sender, true) }
                        val aggregateStatus = resolvedMaster.attendeeStatuses.entries
                            .firstOrNull { it.key.equals(signal.sender, true) }?.value
                        if (attendee == null || aggregateStatus == null) {
                            occurrence
                        } else if (occurrence.attendeeResponseRevisions.keys.any { it.equals(attendee, true) }) {
                            occurrence
                        } else {
                            occurrence.copy(
                                attendeeStatuses = occurrence.attendeeStatuses
                                    .withoutAttendee(attendee) + (attendee to aggregateStatus)
                            )
                        }
                    }
                    updatedEvent = resolvedMaster.copy(teamOccurrenceOverrides = updatedOverrides)
                } else {
                    updatedEvent = event
                }
            }
            if (updatedEvent != event) {
                val (busy, details) = encodeTeamCalendarEvent(target.calendarId, target.recordId, updatedEvent)
                // Passes the record revision read at the start of this call.
                controller.service.writeTeamCalendarEvent(session, key, target.calendarId, target.recordId, record.revision, busy, details)
            }
            return true
        }
        // Applies to calendars with an original source; the write goes through writeTeamOriginal
        // instead.
        if (!event.organizer.equals(organizer, true)) return true
        val targetedSignal = signal.copy(uid = calendarBaseUid(event))
        val storedEvent = if (signal.recurrenceId.isNotBlank()) {
            // Looks for a stored instance record with the same base uid and a non-blank recurrence
            // id. Zero or several matches fall through to expanding the series.
            calendar.records.map { calendar.detailEvent(it) }.singleOrNull {
                calendarBaseUid(it) == calendarBaseUid(event) &&
                    !it.recurrenceId.isNullOrBlank() &&
                    calendarSignalMatches(it, targetedSignal)
            } ?: run {
                if (!isLocalSeriesMaster(event)) return true
                val occurrenceStart = runCatching {
                    calendarRecurrenceEpoch(signal.recurrenceId, signal.timeZoneId)
                }.getOrElse { return true }
                // Search two days to either side of the signalled occurrence
                calendar.eventsInRange(
                    occurrenceStart - 172_800_000L,
                    occurrenceStart + 172_800_000L,
                    calendar.name,
                    ""
                ).singleOrNull {
                    // Several matching expanded instances are treated like none and return true.
                    calendarBaseUid(it) == calendarBaseUid(event) && calendarSignalMatches(it, targetedSignal)
                } ?: return true
            }
        } else {
            event
        }
        val aggregateSequence = if (event.attendees.any { it.equals(signal.sender, true) }) {
            maxOf(event.sequence, storedEvent.sequence)
        } else {
            storedEvent.sequence
        }
        if (signal.sequence > aggregateSequence) return false
        val currentEvent = storedEvent.copy(organizer = event.organizer, sequence = aggregateSequence)
        val updatedEvent = applyCalendarSignal(organizer, currentEvent, targetedSignal)
        if (updatedEvent != currentEvent) {
            // single throws if no record, or more than one, has the instance's resource id.
            val updatedRecord = calendar.records.single { it.id == storedEvent.resourceId }
            controller.writeTeamOriginal(
                session,
                key,
                calendar.id,
                updatedRecord.id,
                updatedRecord.revision,
                updatedEvent.copy(sequence = storedEvent.sequence),
                sender = signal.sender
            )
        }
        return true
    }
}
