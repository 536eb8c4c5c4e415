package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {
    /**
     * Serializes the read-modify-write so concurrent calls cannot overwrite each other.
     */
    private val mutex = Mutex()

    /** Remova os nossos registos MORGA_LOCAL que correspondem ao convite cancelado. */
    override suspend fun removeLocalCancelled(
        ownEmail: String,
        invitation: CalendarInvitationDetails,
        cloudEligible: Boolean
    ): Boolean = mutex.withLock {
        val snapshot = read()
        val stored = snapshot.records.asSequence()
            .filterNot(CalendarEventStoreRecord::deleted)
            .map(CalendarEventStoreRecord::event)
            .filter { event ->
                event.origin == CalendarEventOrigin.MORGA_LOCAL &&
                    calendarCancellationMatches(ownEmail, event, invitation)
            }
        // Occurrences not yet stored, cancelled ones included, are matched too so they are removed
        // as well.
        val virtual = snapshot.unstoredLocalOccurrences(
            uid = invitation.uid,
            organizer = invitation.organizer,
            recurrenceId = invitation.recurrenceId,
            timeZoneId = recurrenceTimeZone(invitation),
            includeCancelled = true
        ).filter { event -> calendarCancellationMatches(ownEmail, event, invitation) }
        // Sorting by calendarId gives the same removal order on every run.
        val cancelled = (stored + virtual).sortedBy { event -> event.calendarId }
        var current = snapshot
        cancelled.forEach { event -> current = withoutEvent(current, event.calendarId, event, cloudEligible) }
        // Writes only if a removal changed the snapshot. With no matches, nothing is written and
        // false is returned.
        if (current != snapshot) write(current)
        current != snapshot
    }
}
