package de.teltedex.caldavmail.domain

class MorgaHostedDavTeamCalendars(
    private val session: MorgaCloudSession,
    private val key: String,
    private val service: MorgaCloudService,
    private val transport: MorgaHostedDavTeamTransport,
    private val documents: CalendarOriginalDocuments,
    private val resources: MorgaHostedDavTeamResources,
    private val teamId: String,
    private val guard: suspend () -> Unit
) {
    private var current: MorgaDavTeamSnapshot? = null

    suspend fun edit(
        id: String,
        revision: Long,
        event: CalendarEvent,
        occurrence: CalendarEvent,
        participant: String,
        confirmCreate: Boolean
    ): TeamCalendarOriginalEditResult {
        val snapshot = initialize().snapshot
        // Any pending resource in the snapshot makes this throw IllegalStateException before the
        // editor is built, so nothing is written while open DAV versions remain uncompared.
        check(resources.current(snapshot).none { it.pending }) {
            "Bitte zuerst die offenen DAV-Fassungen vergleichen."
        }
        return editor().write(
            id,
            revision,
            event,
            occurrence,
            participant,
            confirmCreate
        )
    }

    suspend fun rename(expected: TeamCalendarFeed, name: String): TeamCalendarFeed {
        val snapshot = initialize().snapshot
        // Same pending gate as edit, so a rename cannot slip past uncompared versions.
        check(resources.current(snapshot).none { it.pending }) {
            "Bitte zuerst die offenen DAV-Fassungen vergleichen."
        }
        return editor().rename(expected, name)
    }

    /**
     * Each call builds a fresh editor, reading through the transport with the file's own key
     * epoch.
     */
    private fun editor(): TeamCalendarOriginalEditor =
        TeamCalendarOriginalEditor(
            teamId,
            session,
            key,
            service,
            documents,
            { transport.read() },
            { transport.files(it.keyEpoch) },
            { state, prepared ->
                require(state is MorgaDavTeamSnapshot)
                // A state that is not a MorgaDavTeamSnapshot fails the require with
                // IllegalArgumentException before execute runs.
                val result = execute(
                    state,
                    "team_source",
                    "source.index",
                    0L,
                    prepared,
                    emptyList(),
                    null
                )
                TeamCalendarOriginalWriteReceipt(
                    result.teamId,
                    result.revision,
                    result.keyEpoch,
                    result.metadataRevision,
                    result.applied
                )
            },
            guard
        )

}
