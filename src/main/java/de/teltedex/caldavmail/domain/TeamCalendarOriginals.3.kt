package de.teltedex.caldavmail.domain

class TeamCalendarOriginals(
    private val teamId: String, private val guard: suspend () -> Unit,
) {
    suspend fun readOriginals(snapshot: TeamCalendarOriginalSnapshot): TeamCalendarOriginalState {
        // The guard runs again before returning, so a result read across a failing guard is never
        // handed out.
        guard(); val envelope = source(snapshot)
        // Only envelope format versions 2 and 3 pass (2..<4 excludes 4), and missing details also
        // fail.
        require(envelope.formatVersion in 2..<4); val index = readSource(
            requireNotNull(envelope.details),
            snapshot.metadata?.details,
        ); val source = index.groups
        // Every other live record must be format 2. The team's own record and deleted ones are
        // skipped, and any other version aborts rather than being silently ignored.
        require(snapshot.records.none { it.id != teamId && !it.deleted && it.formatVersion != 2 }) {
            "Der Teamkalender enthält nicht zugeordnete Altformatdaten."
        }; val old = snapshot.records.filter { it.id != teamId && !it.deleted && it.formatVersion == 2 }; val oldById =
            old.associateBy { it.id }; val members = readMembers(
            index,
            oldById.values.map {
                TeamCalendarPayload(
                    it.id,
                    it.revision,
                    requireNotNull(it.details),
                    it.formatVersion
                )
            },
        )
        // Jeder gespeicherte Zeitblock muss zum Original passen, mit oder ohne Familienzuordnung.
        val families = teamOriginalFamilies(
            source.map {
                TeamCalendarOriginalGroup(
                    it.reference.remote.document,
                    it.members
                )
            }
        ); require(members.all { member -> val busy = oldById.getValue(member.recordId).busy; val original = requireNotNull(member.original); busy == encodeTeamOriginalBusy(member.event, families.getValue(original.component.uid)) || busy == encodeTeamOriginalBusy(member.event) }) {
            "Die Team-Zeitansicht stimmt nicht mit dem Original überein."
        }; guard(); return TeamCalendarOriginalState(
            index.sourceMetadata,
            index.indexReference,
            index.index,
            source,
            members,
        )
    }

    suspend fun hydrateDetails(feed: TeamCalendarFeed): TeamCalendarFeed {
        // Only verified team feeds that include events and whose role is not busy may be hydrated.
        guard(); require(feed.id == teamId && feed.kind == "team" && !feed.unverified && feed.role != "busy" && feed.includesEvents); val index =
            readSource(
                requireNotNull(feed.originalSource),
                feed.protectedMetadata?.details,
            ); val hydrated = readMembers(index, feed.records).associateBy { it.recordId }; val result = feed.copy(
            records = feed.records.map {
                // getValue throws when readMembers returned no entry for a record id, so every
                // record must be hydrated.
                val item = hydrated.getValue(it.id); it.copy(
                    original = item.original,
                    event = item.event,
                )
            }
        ); guard(); return result
    }
}
