/*
 * Links a team calendar's records to original calendar documents through a separately stored index
 * blob, both when reading and when preparing writes. On the read path, readOriginals and
 * hydrateDetails call readSource, which parses the team record's details, fetches and decodes the
 * index, and then readMembers downloads each referenced document and turns every member record
 * into a stored event. On the write path, prepare checks the proposed groups, uploads documents
 * and the index only when they are new, and returns record, source and protected-metadata changes.
 * prepareLegacy turns format-1 records into groups and then hands them to prepare. The public
 * suspend methods call guard on entry and again before returning.
 */
package de.teltedex.caldavmail.domain

/**
 * Bound to a single team. Every document and blob key it uses is labelled "team:" plus teamId, and
 * every snapshot, feed or reference passed in must carry this teamId.
 */
class TeamCalendarOriginals(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val teamId: String,
    private val local: CalendarOriginalDocuments,
    private val guard: suspend () -> Unit
) {
    /**
     * The team id must match the same teamOriginalId pattern that member record ids are checked
     * against.
     */
    init { require(teamOriginalId.matches(teamId)) }
    // Cloud service view scoped to this team, handed to the document and blob syncs.
    private val files = object : MorgaCloudService by service {}
    private suspend fun checkSession(value: MorgaCloudSession) {
        guard(); require(value.userId == session.userId && value.deviceId == session.deviceId)
    }
    /**
     * A new sync object is created for each key. Callers pick the key from the reference or derive
     * it before uploading.
     */
    private fun documents(key: String) = CalendarOriginalDocumentSync(files, session, key, local, "team:$teamId")
    /**
     * Used for the index blob: fetched in readSource and published in prepare.
     */
    private fun blobs(key: String) = CalendarAuthenticatedFileSync(files, session, key, "team:$teamId")
    /**
     * Checks the snapshot and returns the team's own record. Ids must be unique. The team record
     * may have format 1 to 3 and other records format 1 to 2. Every revision must lie in
     * 1..snapshot.revision. single throws if the team record is missing. Format 3 and the presence
     * of protected metadata must go together: a format-3 record with null metadata fails, and so
     * does a format-2 record with metadata.
     */
    private fun source(snapshot: TeamCalendarOriginalSnapshot): MorgaDavTeamRecord {
        require(snapshot.teamId == teamId && snapshot.records.map { it.id }.distinct().size == snapshot.records.size)
        require(snapshot.records.all {
            it.formatVersion in 1..(if (it.id == teamId) 3 else 2) &&
                it.revision in 1..snapshot.revision
        })
        val record = snapshot.records.single { it.id == teamId }
        require(!record.deleted && record.busy != null && record.details != null &&
            (record.formatVersion == 3) == (snapshot.metadata != null))
        // Metadata may not be ahead of the snapshot's revision or key epoch.
        snapshot.metadata?.let {
            require(it.revision in 1..snapshot.revision && it.keyEpoch in 1..snapshot.keyEpoch &&
                it.busy != null && it.details != null)
        }
        return record
    }

    /**
     * Checks the groups and serializes them as nested fields: a header and the team id, then one
     * field per group. Each group field holds the reference followed by one (recordId, link) pair
     * per member. Member ids must match the id pattern and may never be the team record itself.
     * The result is capped at 1,000,000 UTF-8 bytes, the same limit readSource accepts.
     */
    private fun encodeIndex(groups: List<TeamCalendarOriginalRemoteGroup>): String {
        validateCalendarOriginalSourceGroups(groups.map {
            CalendarOriginalSourceGroup(it.reference.remote, it.members)
        })
        require(groups.all { group ->
            group.reference.teamId == teamId && group.members.all {
                teamOriginalId.matches(it.recordId) && it.recordId != teamId
            }
        })
        return CollectionFields.encode(
            "team-calendar-original-index-v1", teamId,
            *groups.map { group -> CollectionFields.encode(group.reference.encode(),
                *group.members.map { member -> CollectionFields.encode(member.recordId,
                    CalendarOriginalLink(group.reference.remote.document, member.component).encode()) }
                    .toTypedArray()) }.toTypedArray()).also {
            require(it.encodeToByteArray().size <= 1_000_000)
        }
    }

    /**
     * Reverses encodeIndex. The size is checked before parsing so oversized input is rejected
     * early.
     */
    private fun decodeIndex(raw: String): List<TeamCalendarOriginalRemoteGroup> {
        require(raw.encodeToByteArray().size <= 1_000_000)
        val f = CollectionFields.decode(raw)
        require(f.size >= 2 && f[0] == "team-calendar-original-index-v1" && f[1] == teamId)
        val groups = f.drop(2).map { value ->
            val g = CollectionFields.decode(value)
            // g[0] is the group reference, so an empty group field cannot be read.
            require(g.isNotEmpty())
            val reference = TeamCalendarOriginalReference.decode(g[0])
            TeamCalendarOriginalRemoteGroup(reference, g.drop(1).map { encoded ->
                val m = CollectionFields.decode(encoded)
                // Each member field must be exactly recordId and encoded link.
                require(m.size == 2)
                val link = CalendarOriginalLink.decode(m[1])
                // A member's link must point at its own group's document, so no member can name a
                // component from another document.
                require(link.document == reference.remote.document)
                CalendarOriginalSourceMember(m[0], link.component)
            })
        }
        // Re-encoding runs the same validation as writing an index.
        encodeIndex(groups); return groups
    }

    /**
     * Builds the exact details string stored in each member record. readMembers compares stored
     * plaintext against it, and prepare uses it to decide whether a record needs rewriting.
     */
    private fun encodeEvent(id: String, reference: TeamCalendarOriginalReference,
        component: CalendarOriginalComponent): String = CollectionFields.encode(
        "team-calendar-original-event-v1", teamId, id, reference.encode(),
        CalendarOriginalLink(reference.remote.document, component).encode())

    /**
     * Reads the source details in either layout. v1 has six fields (header, teamId, metadata, blob
     * ref, key, size), so the blob fields start at offset 3. v2 has five fields (header, teamId,
     * blob ref, key, size), so they start at 2 and the metadata must be passed in. A non-numeric
     * size makes toInt throw.
     */
    suspend fun readSource(
        details: String,
        protectedMetadata: String?,
    ): TeamCalendarOriginalIndex {
        guard()
        val fields = CollectionFields.decode(details)
        // v1 carries the source metadata inline; v2 passes it in separately.
        val legacy = fields.size == 6 && fields[0] == "team-calendar-original-source-v1"
        val protected = fields.size == 5 && fields[0] == "team-calendar-original-source-v2"
        require(protected || legacy)
        require(fields[1] == teamId)
        val offset = if (legacy) 3 else 2
        val metadata = if (
            legacy
        ) {
            fields[2]
        } else {
            requireNotNull(
                protectedMetadata,
            )
        }
        checkTeamOriginalKey(fields[offset + 1])
        val size = fields[offset + 2].toInt()
        require(size in 1..1000000)
        // Example: a declared size of 10 bytes gives (10 + 2) / 3 * 4 = 16 expected characters,
        // and a size of 1 gives 4.
        val envelope =
            blobs(
                fields[offset + 1],
            ).fetch(
                fields[offset],
                "team-calendar-original-index-v1",
                // Base64 length of the index payload.
                (size + 2) / 3 * 4,
            )
        val bytes =
            calendarOriginalBytes(
                envelope,
            )
        // The decoded payload must match the declared size exactly, not just fit within the limit.
        require(bytes.size == size)
        // Invalid UTF-8 throws instead of being replaced, so the re-encoded index keeps the same
        // bytes.
        val raw = bytes.decodeToString(throwOnInvalidSequence = true)
        val groups =
            decodeIndex(
                raw,
            )
        guard()
        // indexReference keeps only the three blob fields. prepare decodes it again to reuse an
        // unchanged index without publishing.
        return TeamCalendarOriginalIndex(
            sourceMetadata = metadata,
            indexReference =
                CollectionFields.encode(
                    fields[offset],
                    fields[offset + 1],
                    fields[offset + 2],
                ),
            index = raw,
            groups = groups,
        )
    }

    /**
     * The reference must belong to this team. guard runs both before and after the download so a
     * long transfer is checked on both sides.
     */
    suspend fun downloadDocument(reference: TeamCalendarOriginalReference): CalendarOriginalDocument {
        guard()
        require(
            reference.teamId == teamId,
        )
        val downloaded =
            documents(
                reference.key,
            ).download(
                reference.remote,
            )
        guard()
        return downloaded
    }

    /**
     * The cast throws if the snapshot is not a TeamCalendarOriginalSnapshot. The cohort carries
     * readOriginals' state together with the snapshot.
     */
    suspend fun hydrate(snapshot: MorgaDavTeamSnapshot): TeamCalendarOriginalCohort = readOriginals(snapshot as TeamCalendarOriginalSnapshot).let { state ->
        TeamCalendarOriginalCohort(
            snapshot = snapshot,
            sourceMetadata = state.sourceMetadata,
            indexReference = state.indexReference,
            index = state.index,
            groups = state.groups,
            records = state.records,
        )
    }

    /**
     * Accepts only a team record of format 2 or 3 and reads the index with the protected metadata
     * details, which the v2 layout requires. Every live non-team record must then be format 2.
     * These live format-2 records are passed to readMembers, which requires them to match the
     * index members exactly.
     */
    suspend fun readOriginals(snapshot: TeamCalendarOriginalSnapshot): TeamCalendarOriginalState {
        guard(); val envelope = source(snapshot)
        require(envelope.formatVersion in 2..<4); val index = readSource(
            requireNotNull(envelope.details),
            snapshot.metadata?.details,
        ); val source = index.groups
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

    /**
     * The feed must be this team's, verified, not the busy-only role and must include events. Each
     * record gets its original link and event, looked up by id.
     */
    suspend fun hydrateDetails(feed: TeamCalendarFeed): TeamCalendarFeed {
        guard(); require(feed.id == teamId && feed.kind == "team" && !feed.unverified && feed.role != "busy" && feed.includesEvents); val index =
            readSource(
                requireNotNull(feed.originalSource),
                feed.protectedMetadata?.details,
            ); val hydrated = readMembers(index, feed.records).associateBy { it.recordId }; val result = feed.copy(
            records = feed.records.map {
                // getValue cannot miss here, because readMembers requires the feed's record ids to
                // equal the index member ids.
                val item = hydrated.getValue(it.id); it.copy(
                    original = item.original,
                    originalEvent = item.event,
                )
            }
        ); guard(); return result
    }

    /**
     * Downloads each group's document in order and pairs every member row with its decoded
     * component. It rejects any mismatch between the rows, the index and the document contents.
     */
    private suspend fun readMembers(
        index: TeamCalendarOriginalIndex,
        rows: List<TeamCalendarPayload>,
    ): List<StoredCalendarEvent> {
        // Only format-2 rows with a positive revision can be members.
        require(
            rows.all { it.formatVersion == 2 && it.revision > 0L }
        )
        require(rows.map { it.id }.distinct().size == rows.size)
        val groups = index.groups
        val members = groups.flatMap { it.members }.associateBy { it.recordId }
        val rowsById = rows.associateBy { it.id }
        val families = teamOriginalFamilies(
            groups.map { TeamCalendarOriginalGroup(it.reference.remote.document, it.members) }
        )
        // Set equality: every row must appear in the index, and every indexed member must have a
        // row.
        require(members.keys == rowsById.keys) {
            "Die Team-Originalkohorte ist unvollständig."
        }
        val prepared = mutableListOf<StoredCalendarEvent>()
        for (group in groups) {
            val document = downloadDocument(group.reference)
            // The members must cover the document's components as a set, with none missing and
            // none extra.
            require(group.members.map { it.component }.toSet() == document.components.toSet()) {
                "Der Teamindex muss jede Originalkomponente eindeutig zuordnen."
            }
            // Events are paired with components by position, so readEvents must yield one event
            // per component in the same order.
            val decoded = readEvents(document).let { events ->
                require(events.size == document.components.size)
                document.components.zip(events).toMap()
            }
            for (member in group.members) {
                val row = rowsById.getValue(member.recordId)
                // The stored plaintext must equal the encoding of this id, reference and
                // component, which binds each record to one component of one document.
                require(
                    row.plaintext == encodeEvent(row.id, group.reference, member.component)
                ) { "Teamdatensatz und Originalquelle stimmen nicht überein." }
                val event = requireNotNull(decoded[member.component])
                // The decoded event is re-homed to the team calendar. Its etag is the record
                // revision as a string, and its series record id comes from the family map.
                prepared += StoredCalendarEvent(
                    recordId = row.id,
                    sourceId = "team-calendar:$teamId",
                    event = event.copy(
                        calendarId = "team-calendar:$teamId",
                        origin = CalendarEventOrigin.MORGA_LOCAL,
                        resourceId = row.id,
                        etag = row.revision.toString(),
                        teamSeriesRecordId = families.getValue(member.component.uid),
                    ),
                    remoteRevision = row.revision,
                    original = CalendarOriginalLink(
                        document = document.reference,
                        component = member.component,
                    ),
                )
            }
        }
        // Every event of a family gets the highest sequence found in that family.
        val sequences = prepared.groupBy { calendarBaseUid(it.event) }
            .mapValues { (_, events) -> events.maxOf { it.event.sequence } }
        guard()
        // Example: if one family's events carry sequences 2 and 5, both are returned with sequence
        // 5.
        return prepared.map { row ->
            row.copy(
                event = row.event.copy(
                    sequence = sequences.getValue(calendarBaseUid(row.event)),
                )
            )
        }
    }

    // Checks the proposed original groups against the team snapshot, uploads missing originals and the
    // original index, and builds the record changes, the source change and the protected metadata change.
    suspend fun prepare(
        snapshot: TeamCalendarOriginalSnapshot,
        groups: List<TeamCalendarOriginalGroup>,
        vaultKey: String,
        deletedIds: Set<String> = emptySet(),
        metadata: String? = null,
    ): TeamCalendarOriginalPreparation {
        // Checks run before anything is uploaded. guard runs again for each group and before
        // returning.
        guard()
        val source = source(snapshot)
        // Only format 2 or above has an index. For format 1, current is null and every document is
        // uploaded as new.
        val current = if (source.formatVersion >= 2) readOriginals(snapshot) else null
        // The metadata comes from the explicit argument first, then the current index metadata,
        // then the team record's details.
        val requestedMetadata = metadata ?: current?.sourceMetadata ?: source.details ?: requireNotNull(source.details)
        val currentMetadata = snapshot.metadata
        // No change when the protected details already match. Otherwise only the owner may create
        // or change them. Revision 0 is used when no metadata exists yet, and busy comes from the
        // existing metadata or the source record.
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
        // Each field plus 28 bytes must fit in 4096. For example, details of 4068 bytes pass
        // (4096) and 4069 fail.
        protectedChange?.let {
            require(
                it.busy.encodeToByteArray().size + 28 <= 4096 &&
                    it.details.encodeToByteArray().size + 28 <= 4096,
            )
        }
        val existing = snapshot.records.associateBy { it.id }
        val activeIds = groups.flatMap { group -> group.members.map { it.recordId } }.toSet()
        // The extra 1 counts the team record. For example, 9000 active ids plus 998 deleted ids
        // gives 9999 and passes.
        require(activeIds.size + deletedIds.size + 1 <= 10000)
        // A deleted id must be an existing live record, never the team record, and not also
        // active.
        require(deletedIds.all {
            it != teamId && existing[it]?.deleted == false && it !in activeIds
        })
        // Every live format-2 record must be either kept in a group or deleted explicitly.
        require(snapshot.records
            .filter { it.id != teamId && !it.deleted && it.formatVersion == 2 }
            .all { it.id in activeIds || it.id in deletedIds })
        // The groups are checked with one fixed remote reference each, before any document is
        // uploaded.
        val sourceGroups = groups.map { group ->
            CalendarOriginalSourceGroup(
                CalendarOriginalRemoteReference("0".repeat(64), group.document),
                group.members,
            )
        }
        validateCalendarOriginalSourceGroups(sourceGroups)
        // The requested metadata is capped at 2048 bytes.
        require(requestedMetadata.encodeToByteArray().size <= 2048)
        // Runs the index checks, including the 1,000,000-byte cap, on the planned groups before
        // any upload happens.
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
        encodeIndex(planned)
        val families = teamOriginalFamilies(groups)
        // Loads each group's local document and checks its components, member ids and per-event
        // busy size (plus 28 bytes, at most 64000). It yields a map from document to component to
        // event.
        val loaded = groups.associate { group ->
            val document = local.load(group.document)
            require(group.members.map { it.component }.toSet() == document.components.toSet())
            require(group.members.all { it.recordId.matches(teamOriginalId) && it.recordId != teamId })
            val events = document.readEvents()
            require(events.size == document.components.size)
            require(document.components.zip(events).all { (component, event) ->
                encodeTeamOriginalBusy(event, families.getValue(component.uid)).encodeToByteArray().size + 28 <= 64000
            })
            // The feed is used only to decode format-1 record details.
            val legacy = TeamCalendarFeed(teamId, "owner", "", false, emptyList())
            group.members.forEach { mapping ->
                val old = existing[mapping.recordId]
                // A live format-1 record taken into a group must keep the uid of its existing
                // event.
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
        // Sorting by document encoding fixes the order of uploads and of the resulting changes.
        for (group in groups.sortedBy { it.document.encode() }) {
            guard()
            // A document already in the current index keeps its reference and is not uploaded
            // again.
            val previous = current?.groups?.singleOrNull { it.reference.remote.document == group.document }?.reference
            val reference = previous ?: run {
                // The key is derived from the team id, the Base64 form of the document reference
                // and vaultKey.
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
                // A record is rewritten only when it is new, deleted, not format 2, or its busy or
                // details differ. A new record uses revision 0.
                if (before == null || before.deleted || before.formatVersion != 2 || before.busy != busy || before.details != details) {
                    changes += MorgaDavTeamChange(component.recordId, before?.revision ?: 0, false, busy, details)
                }
            }
            // Sorting members by record id keeps the index encoding stable, so the equality check
            // against the current index can match.
            remaining += TeamCalendarOriginalRemoteGroup(reference, group.members.sortedBy { it.recordId })
        }
        // getValue is safe here, because every deleted id was already checked to exist.
        deletedIds.forEach {
            changes += MorgaDavTeamChange(it, existing.getValue(it).revision, true, null, null)
        }
        val index = encodeIndex(remaining)
        // An identical index string reuses the stored reference. Otherwise the index is published
        // under a key derived from its digest.
        val indexFields = if (current?.index == index) {
            CollectionFields.decode(current.indexReference)
        } else {
            val indexBytes = index.encodeToByteArray()
            val indexKey = deriveTeamCalendarFileKey(teamId, indexBytes.calendarOriginalDigest().encodeToByteArray().calendarOriginalBase64(), vaultKey)
            val indexReference = blobs(indexKey).publish(indexBytes.calendarOriginalBase64(), "team-calendar-original-index-v1")
            listOf(indexReference, indexKey, indexBytes.size.toString())
        }
        // The v2 layout puts the index fields at offset 2, as readSource expects.
        val details = CollectionFields.encode(
            "team-calendar-original-source-v2",
            teamId,
            *indexFields.toTypedArray(),
        )
        // The source record is skipped only when it is already format 3 with the same details and
        // there are neither record nor metadata changes. Otherwise it is written as format 3 at
        // its current revision.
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

    /**
     * Converts a format-1 team into original groups, with one published local document per live
     * record, then builds the changes through prepare.
     */
    suspend fun prepareLegacy(snapshot: TeamCalendarOriginalSnapshot, vaultKey: String, metadata: String? = null): TeamCalendarOriginalPreparation {
        guard()
        val body = source(snapshot)
        require(body.formatVersion == 1)
        val feed = TeamCalendarFeed(teamId, "owner", "", false, emptyList())
        val attachments = TeamCalendarAttachmentSync(service, session, teamId)
        val groups = mutableListOf<TeamCalendarOriginalGroup>()
        // Every live non-team record must still be format 1.
        snapshot.records.filter { it.id != teamId }.filterNot { it.deleted }.forEach { record ->
            require(record.formatVersion == 1)
            val payload = TeamCalendarPayload(
                id = record.id,
                revision = record.revision,
                plaintext = requireNotNull(record.details)
            )
            // Attachments are hydrated first. The master event is then stripped of its overrides,
            // and each override becomes its own event carrying the master's uid.
            val staged = attachments.hydrate(feed.detailEvent(payload))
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
        // prepare checks the snapshot again. Because the team record is format 1, no current index
        // is read, and no records are deleted.
        return prepare(snapshot, groups, vaultKey, metadata = metadata)
    }
}
