package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {
    private val mutex = Mutex()

    /**
     * Records [participant]'s answer on a locally organized event. Throws [CalendarGridConflict]
     * when the stored occurrence no longer matches [expected] or the participant isn't invited.
     */
    override suspend fun updateLocalParticipation(
        expected: CalendarEvent,
        participant: String,
        answer: InvitationAnswer
    ) = mutex.withLock {
        // Reading and writing under one mutex keeps the match check and the upsert atomic within
        // this store.
        val snapshot = read()
        val current = findOccurrence(snapshot, expected)
            ?.takeIf {
                // A changed sequence or participation status since expected was read counts as a
                // conflict, and the organizer may not answer their own event.
                it.origin == CalendarEventOrigin.MORGA_LOCAL &&
                    it.cancellation == null &&
                    it.sequence == expected.sequence &&
                    it.participationStatus == expected.participationStatus &&
                    it.organizer.isNotBlank() &&
                    it.organizer.equals(expected.organizer, ignoreCase = true) &&
                    !it.organizer.equals(participant, ignoreCase = true) &&
                    it.attendees.any { attendee -> attendee.equals(participant, true) }
            }
            ?: throw CalendarGridConflict()
        // Every case variant of the participant key is dropped first, so "Bob@x" and "bob@x" never
        // both remain.
        val attendeeStatuses =
            current.attendeeStatuses
                .filterKeys { !it.equals(participant, ignoreCase = true) } + (participant to answer)
        val updated =
            current.copy(
                participationStatus = answer,
                attendeeStatuses = attendeeStatuses,
                recurrenceRule =
                    if (current.recurrenceId.isNullOrBlank()) {
                        current.recurrenceRule
                    } else {
                        // Only the series master (blank recurrenceId) keeps its recurrence rule.
                        null
                    }
            )
        upsertLocked(
            snapshot = snapshot,
            accountKey = updated.calendarId,
            calendarId = current.sourceName,
            event = updated,
            localOrganizer = true,
            fullBody = false,
            currentParticipant = participant
        )
    }
}
