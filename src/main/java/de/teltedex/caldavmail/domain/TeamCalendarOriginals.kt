package de.teltedex.caldavmail.domain

class TeamCalendarOriginals(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val teamId: String,
    private val local: CalendarOriginalDocuments,
    private val guard: suspend () -> Unit
) {
    init { require(teamOriginalId.matches(teamId)) }
    // Cloud service view scoped to this team, handed to the document and blob syncs.
    private val files = object : MorgaCloudService by service {}
    private suspend fun checkSession(value: MorgaCloudSession) {
        // The guard runs before the check, so it applies even when the session does not match.
        guard(); require(value.userId == session.userId && value.deviceId == session.deviceId)
    }
    private fun documents(key: String) = CalendarOriginalDocumentSync(files, session, key, local, "team:$teamId")
    private fun blobs(key: String) = CalendarAuthenticatedFileSync(files, session, key, "team:$teamId")
    private fun source(snapshot: TeamCalendarOriginalSnapshot): MorgaDavTeamRecord {
        require(snapshot.teamId == teamId && snapshot.records.map { it.id }.distinct().size == snapshot.records.size)
        require(snapshot.records.all {
            // Only the team's own record may use format version 3; every other record is limited
            // to 1..2, and no record may be newer than the snapshot revision.
            it.formatVersion in 1..(if (it.id == teamId) 3 else 2) &&
                it.revision in 1..snapshot.revision
        })
        // The duplicate check above means this fails only when the team record is absent.
        val record = snapshot.records.single { it.id == teamId }
        // Metadata must be present exactly when the team record is format version 3.
        require(!record.deleted && record.busy != null && record.details != null &&
            (record.formatVersion == 3) == (snapshot.metadata != null))
        snapshot.metadata?.let {
            require(it.revision in 1..snapshot.revision && it.keyEpoch in 1..snapshot.keyEpoch &&
                it.busy != null && it.details != null)
        }
        return record
    }

    private fun encodeIndex(groups: List<TeamCalendarOriginalRemoteGroup>): String {
        validateCalendarOriginalSourceGroups(groups.map {
            CalendarOriginalSourceGroup(it.reference.remote, it.members)
        })
        require(groups.all { group ->
            group.reference.teamId == teamId && group.members.all {
                // The team's own record can never be a group member.
                teamOriginalId.matches(it.recordId) && it.recordId != teamId
            }
        })
        return CollectionFields.encode(
            "team-calendar-original-index-v1", teamId,
            *groups.map { group -> CollectionFields.encode(group.reference.encode(),
                *group.members.map { member -> CollectionFields.encode(member.recordId,
                    CalendarOriginalLink(group.reference.remote.document, member.component).encode()) }
                    .toTypedArray()) }.toTypedArray()).also {
            // The 1,000,000 limit counts UTF-8 bytes, not characters, and decodeIndex applies the
            // same limit before parsing.
            require(it.encodeToByteArray().size <= 1_000_000)
        }
    }

    private fun decodeIndex(raw: String): List<TeamCalendarOriginalRemoteGroup> {
        require(raw.encodeToByteArray().size <= 1_000_000)
        val f = CollectionFields.decode(raw)
        require(f.size >= 2 && f[0] == "team-calendar-original-index-v1" && f[1] == teamId)
        val groups = f.drop(2).map { value ->
            val g = CollectionFields.decode(value)
            require(g.isNotEmpty())
            val reference = TeamCalendarOriginalReference.decode(g[0])
            TeamCalendarOriginalRemoteGroup(reference, g.drop(1).map { encoded ->
                val m = CollectionFields.decode(encoded)
                require(m.size == 2)
                val link = CalendarOriginalLink.decode(m[1])
                // Encoding takes the link document from the group reference, so a member linking
                // elsewhere would not survive a round trip.
                require(link.document == reference.remote.document)
                CalendarOriginalSourceMember(m[0], link.component)
            })
        }
        // Re-encoding runs the same validation as writing an index.
        encodeIndex(groups); return groups
    }

    private fun encodeEvent(id: String, reference: TeamCalendarOriginalReference,
        component: CalendarOriginalComponent): String = CollectionFields.encode(
        "team-calendar-original-event-v1", teamId, id, reference.encode(),
        CalendarOriginalLink(reference.remote.document, component).encode())
}
