package de.teltedex.caldavmail.domain

class MorgaHostedDavTeamCalendars(
    private val resources: MorgaHostedDavTeamResources,
) {
    /**
     * Walks the pending team resources, receives those without a conflict, reviews the collected
     * conflicts and publishes the current state, skipping the calendar UIDs of the reviewed conflicts.
     */
    suspend fun synchronize(): MorgaDavTeamSyncResult {
        var received = 0
        val conflicts = mutableListOf<MorgaDavTeamConflict>()
        val cohort = initialize()
        val pendingUris = resources.current(cohort.snapshot)
            .filter(MorgaDavTeamResource::pending)
            .sortedBy(MorgaDavTeamResource::uri)
            .map(MorgaDavTeamResource::uri)
        for (uri in pendingUris) {
            // Re-read before each resource, since receiving the previous one may have changed the state.
            val next = read()
            val states = resources.current(next.snapshot)
            val state = states.single { it.uri == uri }
            if (!state.pending) continue
            val candidate = candidate(next, state, states)
            if (candidate.deferredDeletion) continue
            val conflict = candidate.conflict
            if (conflict == null) {
                receive(candidate, null)
                received += 1
            } else {
                conflicts += conflict
            }
        }
        val resolved = if (conflicts.isEmpty()) emptyList() else reviewConflicts()
        val blocked = resolved.flatMap { conflict ->
            listOfNotNull(conflict.local, conflict.remote).flatMap { raw ->
                readCalendarFileInContext(raw, conflict.interpretationTimeZone).map(::calendarBaseUid)
            }
        }.toSet()
        val published = publishCurrent(blocked)
        return MorgaDavTeamSyncResult(published, received, resolved)
    }
}
