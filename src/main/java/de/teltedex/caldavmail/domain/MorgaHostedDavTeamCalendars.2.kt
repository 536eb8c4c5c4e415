package de.teltedex.caldavmail.domain

class MorgaHostedDavTeamCalendars(
    private val collection: MorgaOwnedCollection,
    private val session: MorgaCloudSession,
    private val key: String,
    private val service: MorgaCloudService,
    private val documents: CalendarOriginalDocuments,
    private val begin: suspend (MorgaDavPendingOperation) -> MorgaHostedDavDurability,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavTeamReceipt) -> Unit) -> Unit,
    private val guard: suspend () -> Unit
) {
    /**
     * Property initializers run before init, so a missing team id fails construction first.
     */
    private val teamId = requireNotNull(collection.teamCalendarId)
    /**
     * For team id "t1" this gives "team-calendar:t1".
     */
    private val sourceId = "team-calendar:$teamId"
    private val http = MorgaHostedDavHttp(service = service, session = session, guard = guard)
    private val transport = MorgaHostedDavTeamTransport(
        service = service,
        session = session,
        key = key,
        namespace = collection.id,
        epoch = collection.keyEpoch,
        teamId = teamId,
        guard = guard
    )
    private val resources = MorgaHostedDavTeamResources(
        http = http,
        collectionId = collection.id,
        epoch = collection.keyEpoch,
        teamId = teamId
    )
    private var current: MorgaDavTeamSnapshot? = null

    init {
        require(
            collection.kind == "calendar" && collection.origin == "morga" &&
                collection.davEnabled && !collection.deleted
        )
    }

    private fun originals(snapshot: MorgaDavTeamSnapshot) = TeamCalendarOriginals(
        files = transport.files(snapshot.keyEpoch),
        session = session,
        teamId = teamId,
        documents = documents,
        guard = guard
    )

    private suspend fun read(): TeamCalendarOriginalCohort {
        guard()
        val snapshot = transport.read()
        // Set before hydration, so current is updated even if hydrate throws.
        current = snapshot
        return originals(snapshot).hydrate(snapshot)
    }

    private fun view(value: TeamCalendarOriginalCohort) = CalendarEventStoreSnapshot(
        records = value.records,
        createdBy = session.userId,
        originalSources = value.groups.map {
            CalendarOriginalSource(
                sourceId = sourceId,
                document = it.reference.remote.document
            )
        }
    )

    private fun groups(snapshot: CalendarEventStoreSnapshot) = snapshot.originalSources
        .filter { it.sourceId == sourceId }
        .map { source ->
            TeamCalendarOriginalGroup(
                document = source.document,
                members = snapshot.records
                    .filter {
                        // Deleted records are left out of every group.
                        !it.deleted &&
                            it.sourceId == sourceId &&
                            it.original?.document == source.document
                    }
                    .map {
                        CalendarOriginalSourceMember(
                            recordId = it.recordId,
                            component = requireNotNull(it.original).component
                        )
                    }
            )
        }

    suspend fun finishRecovered(pending: MorgaDavPendingOperation, receipt: MorgaDavTeamReceipt) {
        require(
            pending.collectionId == collection.id &&
                pending.epoch == collection.keyEpoch &&
                pending.team?.id == teamId
        )
        receipt.validate(pending)
        val snapshot = transport.read()
        // The server copy must not be older than the receipt in revision or key epoch.
        require(
            snapshot.revision >= receipt.revision &&
                snapshot.keyEpoch >= receipt.keyEpoch
        )
        val rows = snapshot.records.associateBy { it.id }
        val sent = requireNotNull(pending.team).records.associateBy { it.id }
        // Each applied record must exist at or past the acknowledged revision and format version.
        // getValue throws if the receipt names a record that was never sent.
        require(
            receipt.applied.all {
                val row = rows[it.id]
                row != null && row.revision >= it.revision &&
                    row.formatVersion >= sent.getValue(it.id).formatVersion
            }
        )
        // Throws unless the snapshot holds exactly one record with the team id. Originals are
        // hydrated only from format version 2 on, so a hydration failure aborts before current is
        // replaced.
        val teamRecord = snapshot.records.single { it.id == teamId }
        if (teamRecord.formatVersion >= 2) originals(snapshot).hydrate(snapshot)
        // The guard runs before current is assigned, so a failed check leaves the previous
        // snapshot in place.
        guard()
        current = snapshot
    }
}
