/*
 * Edits the stored originals of one team calendar by writing, deleting and renaming its events and
 * metadata. Each public call first loads and validates a snapshot, then decodes its originals
 * through a fresh TeamCalendarOriginals. It applies the change to a member view through documents,
 * prepares the result, commits it and reloads the snapshot. The reloaded state must be at least as
 * new as the commit receipt. guard runs before and after every load and after every commit, and
 * the answer is always built by feed from whichever snapshot was read last.
 */
package de.teltedex.caldavmail.domain

class TeamCalendarOriginalEditor(
    private val team: String,
    private val session: MorgaCloudSession,
    private val key: String,
    private val service: MorgaCloudService,
    private val documents: CalendarOriginalDocuments,
    private val load: suspend () -> TeamCalendarOriginalSnapshot,
    private val files: (TeamCalendarOriginalSnapshot) -> MorgaCloudService,
    private val commit: suspend (
        TeamCalendarOriginalSnapshot,
        TeamCalendarOriginalPreparation
    ) -> TeamCalendarOriginalWriteReceipt,
    private val guard: suspend () -> Unit
) {
    /**
     * Calendar id stamped onto every event that write stores, and the source id that new original
     * documents are registered under.
     */
    private val sourceId = "team-calendar:$team"
    /**
     * Builds a new TeamCalendarOriginals for each use, over the file service that files returns
     * for that particular snapshot.
     */
    private fun core(snapshot: TeamCalendarOriginalSnapshot) =
        TeamCalendarOriginals(files(snapshot), session, team, documents, guard)
    /**
     * Rejects a snapshot of another team, any role other than owner or editor, or one that
     * requires rotation; require throws IllegalArgumentException.
     */
    private suspend fun snapshot(): TeamCalendarOriginalSnapshot {
        guard(); val value = load(); guard()
        require(
            value.teamId == team &&
                value.role in setOf("owner", "editor") &&
                !value.rotationRequired
        )
        return value
    }
    private fun feed(
        snapshot: TeamCalendarOriginalSnapshot,
        state: TeamCalendarOriginalState
    ): TeamCalendarFeed {
        // Among the snapshot's records, the one whose id equals team holds the calendar source,
        // and every other live record becomes a payload.
        val metadata = service.decodeTeamCalendarMetadata(state.sourceMetadata)
        val families = state.records.associateBy { it.recordId }
        val payloads = snapshot.records.filter { it.id != team && !it.deleted }.map {
            // getValue throws when a live stored record has no decoded family, and requireNotNull
            // throws when its details are missing.
            val family = families.getValue(it.id)
            TeamCalendarPayload(it.id, it.revision, requireNotNull(it.details), it.formatVersion,
                family.original, family.event)
        }
        val buffers = snapshot.detailsBuffers ?: CalendarShareTimeBuffers()
        // Throws unless exactly one record carries the team id.
        val source = snapshot.records.single { it.id == team }
        return TeamCalendarFeed(team, snapshot.role, metadata.name, false, payloads,
            ownerId = snapshot.ownerId,
            shareTimeBuffers = buffers, separate = metadata.separate,
            sourceOrigin = metadata.sourceOrigin, originalSource = source.details,
            protectedMetadata = snapshot.metadata,
            revision = snapshot.revision)
    }

    /**
     * A null event deletes the selected position, revision 0 asks for a create, and any other
     * revision must match the stored one.
     */
    suspend fun write(
        id: String,
        revision: Long,
        event: CalendarEvent?,
        occurrence: CalendarEvent? = null,
        participant: String? = null,
        confirmCreate: Boolean = false
    ): TeamCalendarOriginalEditResult {
        // The id must be a lowercase version-4 UUID string, and the revision must not be negative.
        require(Regex("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}").matches(id) &&
            revision >= 0)
        val original = snapshot(); val state = core(original).readOriginals(original)
        val current = state.records.singleOrNull { it.recordId == id }
        val currentStored = original.records.singleOrNull { it.id == id }
        // A repeated create of an already stored, unchanged event is answered with the stored state
        if (revision == 0L && currentStored != null && confirmCreate && event != null &&
            current?.let { originalProjection(it.event) == originalProjection(event) } == true &&
            current.event.teamTimeBuffers == event.teamTimeBuffers) {
            return TeamCalendarOriginalEditResult(id, currentStored.revision, current.event,
                feed(original, state), null)
        }
        // Revision 0 passes only when nothing is stored under id. Revision 5 needs a decoded
        // record and a stored revision of exactly 5; otherwise this throws IllegalStateException.
        check(if (revision == 0L) currentStored == null else current != null && currentStored?.revision == revision) {
            "Der Teamtermin wurde inzwischen geändert. Bitte erneut laden."
        }
        val members = teamOriginalView(team, session.userId, state.records, state.groups)
        // occurrence wins over event, and event wins over the stored event; the recurrence id and
        // base uid come from that choice.
        val position = occurrence ?: event ?: current?.event
        val recurrenceId = position?.recurrenceId; val uid = position?.let(::calendarBaseUid)
        // An occurrence of a stored series master resolves to its matching exception record, if any
        val target = when {
            current != null && !recurrenceId.isNullOrBlank() -> if (current.event.recurrenceId.isNullOrBlank()) {
                state.records.singleOrNull { candidate ->
                    calendarBaseUid(candidate.event) == uid &&
                        !candidate.event.recurrenceId.isNullOrBlank() &&
                        calendarRecurrenceMatches(candidate.event.recurrenceId.orEmpty(),
                            candidate.event.timeZoneId, recurrenceId, position!!.timeZoneId)
                }
                } else current
            else -> current
        }
        // When an occurrence of a stored master has no matching exception, the edit gets a freshly
        // generated record id and goes to the occurrence-create branch below.
        val targetId = target?.recordId ?: if (current != null && !recurrenceId.isNullOrBlank()) {
            newCalendarRecordId() } else id
        val next = if (event != null) {
            require(event.teamOccurrenceOverrides.isEmpty()) {
                "Serienausnahmen müssen über ihre vollständigen Originalkomponenten bearbeitet werden."
            }
            // Normalises the incoming event: the base uid, this calendar, the target record id and
            // an empty etag. Recurrence rule and properties are dropped when a recurrence id is
            // set.
            val event = event.copy(
                uid = calendarBaseUid(event),
                calendarId = sourceId,
                recurrenceRule = if (recurrenceId.isNullOrBlank()) event.recurrenceRule else null,
                origin = CalendarEventOrigin.MORGA_LOCAL,
                resourceId = targetId,
                etag = "",
                recurrenceProperties = (if (recurrenceId.isNullOrBlank()) event.recurrenceProperties else null) ?: "")
            if (target != null) {
                // An edit may not move an event to another series or change its recurrence id.
                require(calendarBaseUid(target.event) == calendarBaseUid(event) &&
                    target.event.recurrenceId == event.recurrenceId)
                var view = documents.editStoredOriginal(
                    members,
                    target.copy(event = event, localVersion = target.localVersion + 1, dirty = true,
                        modifiedAtEpochMillis = currentMorgaEpochMillis()),
                    participant,
                    teamEdit = true
                )
                // Exceptions that still inherit the participant's answer take over the master's new answer
                if (participant != null && event.recurrenceId.isNullOrBlank()) {
                    // Throws unless exactly one status key matches the participant, compared
                    // ignoring case.
                    val status = event.attendeeStatuses.entries.single { it.key.equals(participant, true) }.value
                    state.records.filter { candidate ->
                    val item = candidate.event
                    calendarBaseUid(item) == uid && !item.recurrenceId.isNullOrBlank() &&
                        item.attendees.any { it.equals(participant, true) } &&
                        item.attendeeResponseRevisions.keys.none { it.equals(participant, true) }
                    }.forEach { child ->
                        val latest = view.records.single { it.recordId == child.recordId }
                        val childEvent = latest.event
                        val attendee = childEvent.attendees.single { it.equals(participant, true) }
                        val inherited = childEvent.copy(attendeeStatuses =
                            childEvent.attendeeStatuses.filterKeys { !it.equals(participant, true) } +
                                (attendee to status))
                        // Exceptions that already carry the new status are not edited again.
                        if (inherited != childEvent) view = documents.editStoredOriginal(
                            view,
                            latest.copy(event = inherited, dirty = true),
                            participant,
                            teamEdit = true
                        )
                    }
                }
                view
            } else if (!recurrenceId.isNullOrBlank()) {
                // The master must exist exactly once with the same uid and be a local series
                // master.
                val master = state.records.single {
                    it.event.uid == uid && it.event.isLocalSeriesMaster()
                }
                val created = StoredCalendarEvent(targetId, sourceId, event, dirty = true)
                documents.createStoredOriginalOccurrence(
                    members.copy(records = members.records + created),
                    created,
                    master,
                    participant = participant,
                    teamEdit = true
                )
            } else {
                // A new event is published as its own original document first
                val document = documents.publish(writeCalendarFile(listOf(event)))
                // The published document must contain exactly one component, and that component
                // becomes the original link of the new record.
                require(document.components.size == 1)
                val projection = readEvents(document).single()
                val added = StoredCalendarEvent(targetId, sourceId,
                    projection.copy(calendarId = sourceId, origin = CalendarEventOrigin.MORGA_LOCAL), dirty = true,
                    original = CalendarOriginalLink(document.reference, document.components.single()))
                members.copy(records = members.records + added,
                    originalSources = members.originalSources + CalendarOriginalSource(sourceId, document.reference))
            }
        } else {
            // A delete needs something to point at, either an occurrence or a stored event.
            val selected = requireNotNull(position)
            // A series master removes every record with its base uid. An occurrence removes the
            // exceptions whose recurrence id matches, and anything else removes only the given id.
            val remove = state.records.filter { candidate ->
                when {
                    selected.isLocalSeriesMaster() -> calendarBaseUid(candidate.event) == calendarBaseUid(selected)
                    !recurrenceId.isNullOrBlank() -> calendarBaseUid(candidate.event) == uid &&
                        !candidate.event.recurrenceId.isNullOrBlank() &&
                        calendarRecurrenceMatches(candidate.event.recurrenceId.orEmpty(), candidate.event.timeZoneId,
                            recurrenceId, selected.timeZoneId)
                    else -> candidate.recordId == id
                }
            }.mapTo(HashSet()) { it.recordId }
            requireNotNull(documents.removeOriginalSelection(members, sourceId, selected, remove, cloudEligible = true)) {
                "Der Originaltermin ist nicht mehr verfügbar."
            }
        }.retainOriginalSources(members)
        // Ids that were present before but are absent or deleted afterwards are handed to prepare
        // as removals.
        val previousIds = state.records.mapTo(mutableSetOf()) { it.recordId }
        val nextIds = next.records.filterNot { it.deleted }.mapTo(mutableSetOf()) { it.recordId }
        val preparation = core(original).prepare(original, next.teamOriginalGroups(team), key, previousIds - nextIds)
        // Nothing to write: answer with the current remote state
        if (preparation.source == null) {
            // Throws when a create produced nothing to write, because no stored record exists to
            // answer with.
            val stored = requireNotNull(currentStored)
            return TeamCalendarOriginalEditResult(targetId, stored.revision,
                target?.event, feed(original, state), target?.event)
        }
        // guard runs right after the commit, before the snapshot is reloaded.
        val receipt = commit(original, preparation); guard()
        // The reload must not be older than the receipt, and each applied record must have reached
        // at least its applied revision.
        val refreshed = snapshot(); require(refreshed.revision >= receipt.revision &&
            refreshed.keyEpoch >= receipt.keyEpoch)
        val published = refreshed.records.associateBy { it.id }
        require(receipt.applied.all { applied ->
            published[applied.id]?.let { it.revision >= applied.revision } == true
        })
        val refreshedState = core(refreshed).readOriginals(refreshed)
        val result = refreshedState.records.singleOrNull { it.recordId == targetId }
        return TeamCalendarOriginalEditResult(
            targetId,
            published[targetId]?.revision ?: receipt.revision,
            result?.event,
            feed(refreshed, refreshedState),
            target?.event ?: current?.event
        )
    }

    /**
     * Only the owner of a verified team feed, whose owner id is the session user, may rename.
     */
    suspend fun rename(expected: TeamCalendarFeed, name: String): TeamCalendarFeed {
        require(expected.id == team && expected.kind == "team" && expected.role == "owner" &&
            !expected.unverified && expected.ownerId == session.userId)
        val original = snapshot(); require(original.role == "owner" && original.ownerId == session.userId)
        val stored = original.records.single { it.id == team && !it.deleted }
        val originals = core(original)
        // Format 2 and later keep metadata inside the decoded originals. Older formats use the
        // stored record details directly and are prepared through the legacy path.
        val state = if (stored.formatVersion >= 2) originals.readOriginals(original) else null
        val stream = state?.sourceMetadata ?: requireNotNull(stored.details)
        val content = service.renameTeamCalendarMetadata(stream, name)
        val current = service.decodeTeamCalendarMetadata(stream)
        // Separation and source origin must still match what the caller saw.
        check(current.separate == expected.separate && current.sourceOrigin == expected.sourceOrigin) {
            "Die Kalenderbeschreibung wurde inzwischen geändert. Bitte erneut laden."
        }
        // An unchanged name returns at once, but only in the non-legacy case.
        if (current.name == name && state != null) return feed(original, state)
        // The old name must still match, and a protected metadata revision and key epoch the
        // caller saw must equal the current ones. A caller that saw no protected metadata skips
        // that comparison.
        check(current.name == expected.name && (expected.protectedMetadata == null || original.metadata?.let {
            expected.protectedMetadata.revision == it.revision &&
                expected.protectedMetadata.keyEpoch == it.keyEpoch
        } == true)) { "Der Kalendername wurde inzwischen geändert. Bitte erneut laden." }
        val preparation = if (state != null) {
            // Existing groups are re-prepared unchanged, and only the metadata content is new.
            originals.prepare(original, state.groups.map { TeamCalendarOriginalGroup(it.reference.remote.document, it.members) },
                key, metadata = content)
        } else {
            originals.prepareLegacy(original, key, content)
        }
        // Under format 3 a rename must not produce any record changes.
        require(stored.formatVersion != 3 || preparation.changes.isEmpty())
        val receipt = commit(original, preparation); guard()
        val refreshed = snapshot(); require(refreshed.revision >= receipt.revision &&
            refreshed.keyEpoch >= receipt.keyEpoch)
        // The reloaded metadata must exist and be at least as new as the metadata revision in the
        // receipt.
        require(refreshed.metadata?.let { it.revision >= receipt.metadataRevision } == true)
        return feed(refreshed, core(refreshed).readOriginals(refreshed))
    }
}
