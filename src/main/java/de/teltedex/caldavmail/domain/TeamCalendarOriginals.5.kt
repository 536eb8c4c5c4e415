package de.teltedex.caldavmail.domain

internal class TeamCalendarOriginals(
    private val teamId: String,
    private val local: CalendarOriginalDocuments,
    private val guard: suspend () -> Unit,
) {
    // Checks the proposed original groups against the team snapshot, uploads missing originals and the
    // original index, and builds the record changes, the source change and the protected metadata change.
    suspend fun prepare(
        snapshot: TeamCalendarOriginalSnapshot,
        groups: List<TeamCalendarOriginalGroup>,
        vaultKey: String?,
        deletedIds: Set<String>,
        metadata: String?,
    ): TeamCalendarOriginalPreparation {
        guard()
        val source = source(snapshot)
        // Only a source at format 2 or later has an original index to read; older sources start
        // with no current groups.
        val current = if (source.formatVersion >= 2) readOriginals(snapshot) else null
        // Metadata is taken from the argument, then the stored index, then the source details; if
        // all three are null this throws.
        val requestedMetadata = metadata ?: current?.sourceMetadata ?: source.details ?: requireNotNull(source.details)
        val currentMetadata = snapshot.metadata
        val protectedChange = when {
            currentMetadata?.details == requestedMetadata -> null
            snapshot.role != "owner" ->
                throw IllegalArgumentException("Der Eigentümer muss die geschützte Kalenderbeschreibung initialisieren oder ändern.")

            else -> TeamCalendarMetadataChange(
                currentMetadata?.revision ?: 0,
                currentMetadata?.busy ?: requireNotNull(source.busy),
                requestedMetadata,
            )
        }
        protectedChange?.let {
            // Each protected field plus 28 bytes must fit in 4096. For example, 4068 bytes of
            // details passes (4096) and 4069 fails.
            require(
                it.busy.encodeToByteArray().size + 28 <= 4096 &&
                    it.details.encodeToByteArray().size + 28 <= 4096,
            )
        }
        val existing = snapshot.records.associateBy { it.id }
        val activeIds = groups.flatMap { group -> group.members.map { it.recordId } }.toSet()
        // The extra 1 counts the source record itself, so active, deleted and source records
        // together are at most 10000.
        require(activeIds.size + deletedIds.size + 1 <= 10000)
        // A deleted id must name a live existing record that is neither the source nor kept in a
        // group.
        require(deletedIds.all {
            it != teamId && existing[it]?.deleted == false && it !in activeIds
        })
        // Every live format-2 record must be either kept or deleted explicitly, so none is dropped
        // silently.
        require(snapshot.records
            .filter { it.id != teamId && !it.deleted && it.formatVersion == 2 }
            .all { it.id in activeIds || it.id in deletedIds })
        val sourceGroups = groups.map { group ->
            CalendarOriginalSourceGroup(
                CalendarOriginalRemoteReference("0".repeat(64), group.document),
                group.members,
            )
        }
        sourceGroups.validateCalendarOriginalSourceGroups()
        require(requestedMetadata.encodeToByteArray().size <= 2048)
        val planned = groups.map { group ->
            TeamCalendarOriginalRemoteGroup(
                TeamCalendarOriginalReference(
                    teamId,
                    "A".repeat(43) + "=",
                    CalendarOriginalRemoteReference("0".repeat(64), group.document),
                ),
                group.members,
            )
        }
        // The result is discarded. The call only makes an index that cannot be encoded fail before
        // any document is uploaded.
        encodeIndex(planned)
        val families = teamOriginalFamilies(groups)
        val loaded = groups.associate { group ->
            val document = local.load(group.document)
            require(group.members.map { it.component }.toSet() == document.components.toSet())
            require(group.members.all { it.recordId.matches(teamOriginalId) && it.recordId != teamId })
            val events = document.readEvents()
            require(events.size == document.components.size)
            require(document.components.zip(events).all { (component, event) ->
                encodeTeamOriginalBusy(event, families.getValue(component.uid)).encodeToByteArray().size + 28 <= 64000
            })
            val legacy = TeamCalendarFeed(teamId, "owner", "", false, emptyList())
            group.members.forEach { mapping ->
                val old = existing[mapping.recordId]
                // A format-1 record may only be remapped to a component with the same UID.
                if (old != null && !old.deleted && old.formatVersion == 1) {
                    require(
                        legacy.detailEvent(
                            TeamCalendarPayload(old.id, old.revision, requireNotNull(old.details)),
                        ).uid == mapping.component.uid,
                    ) {
                        "Ein bestehender Teamtermin darf nicht einer fremden Original-UID zugeordnet werden."
                    }
                }
            }
            group.document to document.components.zip(events).toMap()
        }
        val changes = mutableListOf<MorgaDavTeamChange>()
        val remaining = mutableListOf<TeamCalendarOriginalRemoteGroup>()
        // Sorting by encoded document fixes the order of uploads and changes.
        for (group in groups.sortedBy { it.document.encode() }) {
            guard()
            // A document already in the index keeps its reference and is not uploaded again. If it
            // matches several entries, it is uploaded anew.
            val previous = current?.groups?.singleOrNull { it.reference.remote.document == group.document }?.reference
            val reference = previous ?: run {
                val key = deriveTeamCalendarFileKey(
                    teamId,
                    group.document.encode().encodeToByteArray().calendarOriginalBase64(),
                    vaultKey,
                )
                TeamCalendarOriginalReference(teamId, key, documents(key).upload(group.document))
            }
            val events = loaded.getValue(group.document)
            group.members.forEach { component ->
                val event = requireNotNull(events[component.component])
                val before = existing[component.recordId]
                val busy = encodeTeamOriginalBusy(event, families.getValue(component.component.uid))
                val details = encodeEvent(component.recordId, reference, component.component)
                // A record is written only when new, deleted or differing; new records use
                // revision 0.
                if (before == null || before.deleted || before.formatVersion != 2 || before.busy != busy || before.details != details) {
                    changes += MorgaDavTeamChange(component.recordId, before?.revision ?: 0, false, busy, details)
                }
            }
            // Members are sorted so equal groups encode to the same index.
            remaining += TeamCalendarOriginalRemoteGroup(reference, group.members.sortedBy { it.recordId })
        }
        deletedIds.forEach {
            changes += MorgaDavTeamChange(it, existing.getValue(it).revision, true, null, null)
        }
        val index = encodeIndex(remaining)
        // An unchanged index reuses the stored reference instead of publishing again.
        val indexFields = if (current?.index == index) {
            CollectionFields.decode(current.indexReference)
        } else {
            val indexBytes = index.encodeToByteArray()
            val indexKey = deriveTeamCalendarFileKey(teamId, indexBytes.calendarOriginalDigest().encodeToByteArray().calendarOriginalBase64(), vaultKey)
            val indexReference = blobs(indexKey).publish(indexBytes.calendarOriginalBase64(), "team-calendar-original-index-v1")
            listOf(indexReference, indexKey, indexBytes.size.toString())
        }
        val details = CollectionFields.encode(
            "team-calendar-original-source-v2",
            teamId,
            *indexFields.toTypedArray(),
        )
        // The source is rewritten unless it is already format 3 and nothing else changed.
        val sourceChange = if (
            source.formatVersion == 3 &&
            source.details == details &&
            changes.isEmpty() &&
            protectedChange == null
        ) {
            null
        } else {
            MorgaDavTeamChange(teamId, source.revision, false, snapshot.metadata?.busy ?: source.busy, details, 3)
        }
        guard()
        return TeamCalendarOriginalPreparation(sourceChange, changes, protectedChange)
    }

}
