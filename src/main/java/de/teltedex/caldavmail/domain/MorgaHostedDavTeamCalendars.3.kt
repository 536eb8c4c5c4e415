package de.teltedex.caldavmail.domain

class MorgaHostedDavTeamCalendars internal constructor(
    private val transport: MorgaHostedDavTeamTransport,
    private val resources: MorgaHostedDavTeamResources,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavTeamReceipt) -> Unit) -> Unit,
    private val guard: suspend () -> Unit,
    private val key: String,
    private val teamId: String,
) {
    private var current: MorgaDavTeamSnapshot? = null

    private suspend fun initialize(): TeamCalendarOriginalCohort {
        // The guard runs before recovery or any transport read.
        guard()
        // A pending team_source operation for this team with a manifest version sets current to
        // that recorded version.
        recover { operation, receipt ->
            if (operation.kind == "team_source" &&
                operation.targetId == teamId && receipt.manifestVersion != null) current = transport.readVersion(
                receipt.manifestVersion!!
            )
        }
        val snapshot = transport.read().also { current = it }
        // single() throws unless exactly one record carries teamId; a format-version-1 team is
        // bootstrapped before the state is read.
        if (snapshot.records.single { it.id == teamId }.formatVersion == 1) bootstrap(snapshot)
        var state = read()
        // Nothing to prepare while no other live team carries the original busy marker.
        if (state.snapshot.metadata != null &&
                state.snapshot.records.none { !it.deleted && it.id != teamId && it.busy?.startsWith(CollectionFields.encode("team-calendar-original-busy-v1")) == true }) return state
        // Leave the originals alone while any resource still has pending changes.
        if (resources.current(state.snapshot).any { it.pending }) return state
        val originals = originals(state.snapshot)
        // The cast throws ClassCastException unless the snapshot is a
        // TeamCalendarOriginalSnapshot.
        val originalSnapshot = state.snapshot as TeamCalendarOriginalSnapshot
        val decision = originals.prepare(originalSnapshot, groups(view(state)), key)
        if (decision.source != null) execute(
            state.snapshot,
            "team_source",
            "source.index",
            0L,
            decision,
            emptyList(),
            null
        )
        // Read again so the returned state includes any source change just executed.
        state = read()
        return state
    }

    private suspend fun bootstrap(snapshot: MorgaDavTeamSnapshot) {
        val originals = originals(snapshot)
        val decision = originals.prepareLegacy(snapshot as TeamCalendarOriginalSnapshot, key)
        execute(snapshot, "team_source", "source.index", 0L, decision, emptyList(), null)
    }
}
