package de.teltedex.caldavmail.domain

internal class MorgaHostedDavTeamCalendars(
    private val session: MorgaCloudSession,
    private val key: String,
    private val documents: CalendarOriginalDocuments,
    private val teamId: String,
) {
    // Applies the chosen conflict resolution for a candidate and sends the prepared team change.
    private suspend fun receive(
        value: Candidate,
        choice: MorgaDavConflictResolution?,
    ) {
        var proposed = view(value.cohort)
        // Only a local resolution keeps the old UID; every other choice uses the incoming one.
        val retained = if (choice == MorgaDavConflictResolution.LOCAL) {
            // Without an old UID, a local resolution falls back to the incoming UID.
            value.oldUid ?: value.incomingUid
        } else {
            value.incomingUid
        }
        if (choice != MorgaDavConflictResolution.LOCAL) {
            // When the old UID differs from the incoming one, its rows are first replaced with a
            // null remote. Only then is the retained UID written with the remote data.
            value.oldUid?.takeIf { it != value.incomingUid }?.let {
                proposed = prepareTeamCalDavReplacement(
                    documents, proposed, teamId, "", it, receiveRows(proposed, it), null,
                    session.userId, value.context,
                ).snapshot
            }
            retained?.let {
                proposed = prepareTeamCalDavReplacement(
                    documents, proposed, teamId, "", it, receiveRows(proposed, it), value.remote,
                    session.userId, value.context,
                ).snapshot
            }
        }
        val before = value.cohort.records.map { it.recordId }.toSet()
        // Archived ids are cohort records that are missing from the proposal or present there only
        // as deleted rows.
        val archived = before - proposed.records.filterNot { it.deleted }
            .map { it.recordId }
            .toSet()
        val core = value.cohort.snapshot
        val originals = originals(core)
        val payload = originals.prepare(
            core, groups(proposed), key, archived,
        )
        // single() throws unless exactly one core record carries the team id.
        val root = core.records.single { it.id == teamId }
        // Without a source, the change is rebuilt from the root's current revision and fields,
        // with the flag set to false.
        val finalPayload = if (payload.source != null) {
            payload
        } else {
            payload.copy(
                MorgaDavTeamChange(teamId, root.revision, false, root.busy, root.details, root.formatVersion),
            )
        }
        // A rebind's records take precedence over the state's records.
        val calendar = value.rebind?.records ?: value.state.records
        val affected = (
            calendar.map { it.id } +
                proposed.records
                    .filter { calendarBaseUid(it.event) in listOfNotNull(retained, value.oldUid) }
                    .map { it.recordId }
            ).toSet()
        val revisions = core.records.associateBy { it.id }
        execute(
            core,
            "team_receive",
            value.state.uri,
            value.state.revision,
            finalPayload,
            affected.map { MorgaDavTeamApplied(it, revisions[it]?.revision ?: 0) },
            null,
            choice,
            value.rebind?.let { MorgaDavTeamRebind(it.uri, it.revision) },
        )
    }

    private companion object {
        fun candidateContextFor(cohort: TeamCalendarOriginalCohort, ids: Set<String>): String {
            val values = cohort.records
                .filter { it.recordId in ids }
                .mapNotNull { it.original?.document?.interpretationTimeZone }
                .distinct()
            // The selected records must agree on a single interpretation time zone. If none sets
            // one, the default zone is used.
            require(values.size <= 1)
            return values.singleOrNull() ?: calendarOriginalDefaultTimeZone()
        }

        fun candidateUid(raw: String?, context: String): String? {
            if (raw === null) return null
            val uids = readCalendarFileInContext(raw, context)
                .map(::calendarBaseUid)
                .distinct()
            // The file must yield exactly one non-blank base UID across all its events. A null raw
            // value yields null.
            require(uids.size == 1 && uids.single().isNotBlank())
            return uids.single()
        }

        fun receiveRows(snapshot: CalendarEventStoreSnapshot, uid: String): List<StoredCalendarEvent> =
            snapshot.records.filter { calendarBaseUid(it.event) == uid }
    }
}
