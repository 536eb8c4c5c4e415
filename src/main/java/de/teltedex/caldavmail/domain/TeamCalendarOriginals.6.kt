package de.teltedex.caldavmail.domain

class TeamCalendarOriginals(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val teamId: String,
    private val local: CalendarOriginalDocuments,
    private val guard: suspend () -> Unit
) {

    suspend fun prepareLegacy(snapshot: TeamCalendarOriginalSnapshot, vaultKey: String, metadata: String? = null): TeamCalendarOriginalPreparation {
        // The guard runs before the snapshot is read.
        guard()
        val body = source(snapshot)
        // Only format version 1 is accepted; any other version throws before anything is
        // published.
        require(body.formatVersion == 1)
        val feed = TeamCalendarFeed(teamId, "owner", "", false, emptyList())
        val attachments = TeamCalendarAttachmentSync(service, session, teamId)
        val groups = mutableListOf<TeamCalendarOriginalGroup>()
        // The record whose id equals the team id is skipped, as are deleted records.
        snapshot.records.filter { it.id != teamId }.filterNot { it.deleted }.forEach { record ->
            require(record.formatVersion == 1)
            val payload = TeamCalendarPayload(
                id = record.id,
                revision = record.revision,
                details = requireNotNull(record.details)
            )
            val staged = attachments.hydrate(feed.detailEvent(payload))
            // Overrides become sibling events that share the master uid, and their nested
            // overrides are cleared, so each occurrence is written once in one file.
            val events = listOf(staged.copy(teamOccurrenceOverrides = emptyList())) +
                staged.teamOccurrenceOverrides.map { child ->
                    child.copy(uid = staged.uid, teamOccurrenceOverrides = emptyList())
                }
            val document = local.publish(writeCalendarFile(events))
            groups += TeamCalendarOriginalGroup(
                document.reference,
                document.components.map { component ->
                    // The master component keeps the record id; each recurrence override gets a fresh one.
                    CalendarOriginalSourceMember(
                        if (component.recurrenceId.isBlank()) record.id else newCalendarRecordId(),
                        component
                    )
                }
            )
        }
        return prepare(snapshot, groups, vaultKey, metadata = metadata)
    }
}
