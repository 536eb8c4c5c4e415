/*
 * Keeps one team calendar collection in step between the team's encrypted records and its hosted
 * DAV resources. Each public operation starts with initialize, which replays recovery, migrates
 * format version 1 data and may rewrite the source index. It then works on a cohort read through
 * the transport and hydrated with its originals. Pending resources become Candidate values, which
 * are received directly or returned as conflicts, and publishCurrent then exports the unblocked
 * local families. Every write goes through execute, which records a pending operation with begin
 * before applying it and runs recovery afterwards.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

// A fresh pending target may take over the bindings of exactly one other, deleted resource
// whose live bindings all belong to the given family.
internal fun teamRebindSource(
    target: MorgaDavTeamResource,
    states: List<MorgaDavTeamResource>,
    familyIds: Set<String>,
    matchingTargets: Set<String>,
): MorgaDavTeamResource? {
    // Returns null unless the target is live, pending and unbound, the family is non-empty and the
    // target is the only colliding uri; collisions {a.ics, b.ics} rule out rebinding a.ics.
    if (target.deleted || !target.pending || target.records.isNotEmpty() || familyIds.isEmpty() ||
        matchingTargets != setOf(target.uri)
    ) return null
    // singleOrNull gives null when no other resource, or more than one, binds a family record. The
    // one found must be deleted, pending or accepted at its current revision, and must bind at
    // least one live family record and no live record outside the family.
    return states.singleOrNull { candidate ->
        candidate.uri != target.uri && candidate.records.any { binding -> binding.id in familyIds }
    }?.takeIf { old ->
        old.deleted && (old.pending || old.acceptedRevision == old.revision) &&
            old.records.any { row -> !row.deleted && row.id in familyIds } &&
            old.records.none { row -> !row.deleted && row.id !in familyIds }
    }
}

/**
 * Built for one live, DAV-enabled Morga calendar collection; begin records a pending operation
 * before it is applied, and recover replays stored operations together with their receipts.
 */
class MorgaHostedDavTeamCalendars(
    private val collection: MorgaOwnedCollection,
    private val session: MorgaCloudSession,
    private val key: String,
    private val service: MorgaCloudService,
    private val documents: CalendarOriginalDocuments,
    private val begin: suspend (MorgaDavPendingOperation) -> MorgaHostedDavDurability,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavTeamReceipt) -> Unit) -> Unit,
    private val guard: suspend () -> Unit,
    private val reportTeamRecovery: suspend (String, MorgaDavTeamReceipt) -> Unit = { _, _ -> },
) {
    // Construction fails when the collection has no team calendar id.
    private val teamId = requireNotNull(collection.teamCalendarId)
    // view and groups both use this tag to tell this team's sources apart from others in a shared
    // store snapshot.
    private val sourceId = "team-calendar:$teamId"
    private val http = MorgaHostedDavHttp(service = service, session = session, requireCurrentAccount = guard)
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
        collection = collection.id,
        epoch = collection.keyEpoch,
        team = teamId
    )
    // Set by read, initialize, recovery of team_source operations and finishRecovered.
    private var current: MorgaDavTeamSnapshot? = null

    init {
        require(
            collection.kind == "calendar" && collection.origin == "morga" &&
                collection.davEnabled && !collection.deleted
        )
    }

    private fun originals(snapshot: MorgaDavTeamSnapshot) = TeamCalendarOriginals(
        service = transport.files(snapshot.keyEpoch),
        session = session,
        teamId = teamId,
        local = documents,
        guard = guard
    )

    // guard runs before the transport read, and the result joins the snapshot with the originals
    // loaded for its key epoch.
    private suspend fun read(): TeamCalendarOriginalCohort {
        guard()
        val snapshot = transport.read()
        current = snapshot
        return originals(snapshot).hydrate(snapshot)
    }

    // Projects a cohort into a store snapshot with one original source per group, all tagged with
    // sourceId, which is the shape calDavFamilies and the exporter work on.
    private fun view(value: TeamCalendarOriginalCohort) = CalendarEventStoreSnapshot(
        records = value.records,
        cloudUserId = session.userId,
        originalSources = value.groups.map {
            CalendarOriginalSource(
                sourceId = sourceId,
                document = it.reference.remote.document
            )
        }
    )

    // Reverses view: for each document, keeps the live records of this source whose original
    // points at it; requireNotNull holds because the filter already matched a non-null original.
    private fun groups(snapshot: CalendarEventStoreSnapshot) = snapshot.originalSources
        .filter { it.sourceId == sourceId }
        .map { source ->
            TeamCalendarOriginalGroup(
                document = source.document,
                members = snapshot.records
                    .filter {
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

    // Accepts a recovered operation only for this collection, epoch and team, and only once the
    // server has caught up with the receipt. A record applied at revision 7 fails here while the
    // server still shows 6.
    suspend fun finishRecovered(pending: MorgaDavPendingOperation, receipt: MorgaDavTeamReceipt) {
        require(
            pending.collectionId == collection.id &&
                pending.epoch == collection.keyEpoch &&
                pending.team?.id == teamId
        )
        receipt.validate(pending)
        val snapshot = transport.read()
        require(
            snapshot.revision >= receipt.revision &&
                snapshot.keyEpoch >= receipt.keyEpoch
        )
        val rows = snapshot.records.associateBy { it.id }
        // getValue below throws if the receipt names a record that was never sent.
        val sent = requireNotNull(pending.team).records.associateBy { it.id }
        require(
            receipt.applied.all {
                val row = rows[it.id]
                row != null && row.revision >= it.revision &&
                    row.formatVersion >= sent.getValue(it.id).formatVersion
            }
        )
        val teamRecord = snapshot.records.single { it.id == teamId }
        // Originals exist from format version 2 on; hydrating them before guard and the update of
        // current means a load failure leaves current unchanged.
        if (teamRecord.formatVersion >= 2) originals(snapshot).hydrate(snapshot)
        guard()
        current = snapshot
    }

    private suspend fun initialize(): TeamCalendarOriginalCohort {
        guard()
        // A recovered team_source operation of this team sets current to the version at its
        // receipt revision, before the fresh read below replaces it.
        recover { operation, receipt ->
            if (operation.action == "team_source" &&
                operation.team?.id == teamId) current = transport.readVersion(
                receipt.revision
            )
        }
        val snapshot = transport.read().also { current = it }
        // single throws if the team root record is missing or duplicated; version 1 data is
        // migrated through prepareLegacy before the normal read.
        if (snapshot.records.single { it.id == teamId }.formatVersion == 1) bootstrap(snapshot)
        var state = read()
        // Nothing to prepare while no other live team carries the original busy marker.
        if (state.snapshot.metadata != null &&
                state.snapshot.records.none { !it.deleted && it.id != teamId && it.busy?.startsWith(CollectionFields.encode("team-calendar-original-busy-v1")) == true }) return state
        // Leave the originals alone while any resource still has pending changes.
        if (resources.current(state.snapshot).any { it.pending }) return state
        val originals = originals(state.snapshot)
        // The cast assumes transport snapshots implement TeamCalendarOriginalSnapshot, and any
        // other type throws ClassCastException.
        val originalSnapshot = state.snapshot as TeamCalendarOriginalSnapshot
        val decision = originals.prepare(originalSnapshot, groups(view(state)), key)
        // Only a decision that carries a new source index is written, but the state is re-read in
        // both cases.
        if (decision.source != null) execute(
            state.snapshot,
            "team_source",
            "source.index",
            0L,
            decision,
            emptyList(),
            null
        )
        state = read()
        return state
    }

    private suspend fun bootstrap(snapshot: MorgaDavTeamSnapshot) {
        val originals = originals(snapshot)
        val decision = originals.prepareLegacy(snapshot as TeamCalendarOriginalSnapshot, key)
        execute(snapshot, "team_source", "source.index", 0L, decision, emptyList(), null)
    }

    // Records a pending team operation, encrypts its changes, applies it and then runs recovery.
    private suspend fun execute(
        snapshot: MorgaDavTeamSnapshot,
        action: String,
        uri: String,
        dav: Long,
        prepared: TeamCalendarOriginalPreparation?,
        bindings: List<MorgaDavTeamApplied>,
        raw: String?,
        choice: MorgaDavConflictResolution? = null,
        rebind: MorgaDavTeamRebind? = null,
    ): MorgaDavTeamReceipt {
        // The sent records list each change plus the source index with id, revision, format
        // version and deletion, which finishRecovered later checks against the server.
        val changes = prepared?.changes.orEmpty()
        val source = prepared?.source
        val pending = MorgaDavPendingOperation(
            id = newCalendarRecordId(),
            collectionId = collection.id,
            epoch = collection.keyEpoch,
            action = action,
            uri = uri,
            expectedDavRevision = dav,
            0L,
            emptyList(),
            team = MorgaDavPendingTeam(
                teamId, snapshot.revision, snapshot.keyEpoch, snapshot.bufferRevision,
                (changes + listOfNotNull(source)).map {
                    MorgaDavTeamSentRecord(it.id, it.revision, it.formatVersion, it.deleted)
                },
                snapshot.metadata?.revision ?: 0L, prepared?.metadata != null,
            ),
            resolution = choice,
        )
        // Encryption runs before begin, so a failed encryption leaves no pending operation behind.
        val encrypted = Json.parseToJsonElement(
            transport.encrypt(snapshot, changes, source, prepared?.metadata),
        ).jsonObject
        // apply runs only after begin has returned, and it receives begin's durability result with
        // the request.
        val witness = begin(pending)
        val result = MorgaHostedDavTeamOperations(http)
            .apply(
                pending, encrypted, bindings,
                raw?.let { calendarOriginalBase64(it.encodeToByteArray()) },
                witness, rebind,
            )
        // Recovery follows every successful apply and reports each replayed team receipt; it does
        // not run here if apply throws.
        recover { pending, receipt -> reportTeamRecovery(pending.id, receipt) }
        return result
    }

    suspend fun edit(
        id: String,
        revision: Long,
        event: CalendarEvent,
        occurrence: CalendarEvent?,
        participant: String,
        confirmCreate: Boolean
    ): TeamCalendarOriginalEditResult {
        // After initialize, check throws IllegalStateException while any DAV resource is still
        // pending, so a local edit cannot land before remote versions are compared.
        val snapshot = initialize().snapshot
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
        check(resources.current(snapshot).none { it.pending }) {
            "Bitte zuerst die offenen DAV-Fassungen vergleichen."
        }
        return editor().rename(expected, name)
    }

    // A new editor is built for each call, and its write callback sends the preparation through
    // execute as a team_source operation on source.index.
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

    /**
     * Walks the pending team resources, receives those without a conflict, reviews the collected
     * conflicts and publishes the current state, skipping the calendar UIDs of the reviewed conflicts.
     */
    suspend fun synchronize(): MorgaDavTeamSyncResult {
        var received = 0
        val conflicts = mutableListOf<MorgaDavTeamConflict>()
        val cohort = initialize()
        // The pending uris are fixed once and sorted, but each one is checked again below because
        // an earlier receive can settle it.
        val pendingUris = resources.current(cohort.snapshot)
            .filter(MorgaDavTeamResource::pending)
            .sortedBy(MorgaDavTeamResource::uri)
            .map(MorgaDavTeamResource::uri)
        for (uri in pendingUris) {
            // Re-read before each resource, since receiving the previous one may have changed the state.
            val next = read()
            val states = resources.current(next.snapshot)
            val state = states.single { it.uri == uri }
            if (!state.pending) continue
            val candidate = candidate(next, state, states)
            // A deferred deletion is skipped because another pending resource will take over its
            // records through a rebind.
            if (candidate.deferredDeletion) continue
            val conflict = candidate.conflict
            if (conflict == null) {
                receive(candidate, null)
                received += 1
            } else {
                conflicts += conflict
            }
        }
        // reviewConflicts recomputes conflicts after a fresh initialize, so the list returned
        // reflects the state after the receives.
        val resolved = if (conflicts.isEmpty()) emptyList() else reviewConflicts()
        // Every base UID found in the local or remote text of a reviewed conflict is kept out of
        // publishing until the user decides.
        val blocked = resolved.flatMap { conflict ->
            listOfNotNull(conflict.local, conflict.remote).flatMap { raw ->
                readCalendarFileInContext(raw, conflict.interpretationTimeZone).map(::calendarBaseUid)
            }
        }.toSet()
        val published = publishCurrent(blocked)
        return MorgaDavTeamSyncResult(published, received, resolved)
    }

  // Computes conflicts for every pending resource without receiving any of them; only initialize
  // may write.
  suspend fun reviewConflicts(): List<MorgaDavTeamConflict> {
    val conflicts = mutableListOf<MorgaDavTeamConflict>()
    val cohort = initialize()
    val states = resources.current(cohort.snapshot)
    for (state in states) if (state.pending) candidate(cohort, state, states).conflict?.let(conflicts::add)
    return conflicts
  }

  suspend fun resolve(reviewed: MorgaDavTeamConflict, choice: MorgaDavConflictResolution): MorgaDavTeamSyncResult {
    require(reviewed.collectionId == collection.id && reviewed.epoch == collection.keyEpoch && reviewed.teamId == teamId)
    val cohort = initialize()
    val states = resources.current(cohort.snapshot)
    val state = states.single { it.uri == reviewed.uri && it.pending }
    val candidate = candidate(cohort, state, states)
    // The reviewed conflict must equal a freshly computed one, so a conflict built against an
    // older revision is rejected.
    require(candidate.conflict == reviewed) { "Die Fassungen wurden inzwischen geändert. Bitte erneut vergleichen." }
    require(reviewed.reason != "uid_collision") { "Diese Termin-UID gehört bereits zu einer anderen DAV-Ressource." }
    receive(candidate, choice)
    // The remaining pending resources are handled and current families published by a full
    // synchronize.
    return synchronize()
  }

    // Works out the uid, the bound records and the conflict reason for one team resource of a cohort.
    private suspend fun candidate(
        cohort: TeamCalendarOriginalCohort,
        state: MorgaDavTeamResource,
        currentStates: List<MorgaDavTeamResource>,
    ): Candidate {
        val view = view(cohort)
        val families = view.calDavFamilies(sourceId)
        val previousIds = state.records.map(MorgaDavTeamBinding::id).toSet()
        val ownPrevious = families.filter { it.recordIds.any { id -> id in previousIds } }
        // At most one local family may already hold records bound to this resource.
        require(ownPrevious.size <= 1)
        val currentContext = candidateContextFor(cohort, previousIds)
        // The body is decoded from base64 as strict UTF-8, so invalid bytes throw.
        val raw = resources.resource(state)
        val remote = raw.resourceBase64
            ?.let { calendarOriginalBytes(it).decodeToString(throwOnInvalidSequence = true) }
        // Null when the resource has no body; otherwise the text must hold exactly one non-blank
        // base UID.
        val candidate = candidateUid(remote, currentContext)
        val current = families.singleOrNull { it.uid == candidate }
        // Collisions are checked only for a deleted resource, using its own family's UID, or for
        // an unbound resource whose incoming UID already names a family with records.
        val missingUid = when {
            state.deleted -> ownPrevious.singleOrNull()?.uid
            state.records.isEmpty() && current?.recordIds?.isNotEmpty() == true -> candidate
            else -> null
        }
        // Collects every live pending resource, this one included, whose body carries that UID.
        val collisions = mutableSetOf<String>()
        missingUid?.let { uid ->
            currentStates.filter { it.pending && !it.deleted }.forEach { other ->
                val candidateRaw = if (other.uri == state.uri) {
                    remote
                } else {
                    resources.resource(other).resourceBase64
                        ?.let { calendarOriginalBytes(it).decodeToString(throwOnInvalidSequence = true) }
                }
                if (candidateUid(candidateRaw, currentContext) == uid) {
                    collisions.add(other.uri)
                }
            }
        }
        // A found rebind source supplies the bindings in place of the resource's own.
        val rebind = teamRebindSource(state, currentStates, current?.recordIds.orEmpty(), collisions)
        val boundRecords = rebind?.records ?: state.records
        val previous = families.filter { database ->
            boundRecords.any { it.id in database.recordIds }
        }
        require(previous.size <= 1)
        val previousUid = previous.singleOrNull()?.uid
        val boundIds = boundRecords.map(MorgaDavTeamBinding::id).toSet()
        // The time-zone context falls back to the current family's records while nothing is bound.
        val context = candidateContextFor(
            cohort,
            boundIds.ifEmpty { current?.recordIds.orEmpty() },
        )
        // A deleted resource is deferred when exactly one colliding resource would rebind from it,
        // as when b.ics is deleted and a new a.ics with the same UID finds b.ics as its source.
        val deferred = state.deleted && ownPrevious.singleOrNull()?.let { family ->
            val late = currentStates.singleOrNull { it.uri in collisions }
            late != null && teamRebindSource(
                late, currentStates, family.recordIds, collisions,
            )?.uri == state.uri
        } == true
        // The local text is the export of the previously bound family, or else of the family with
        // the incoming UID.
        val exported = families.singleOrNull { it.uid == (previousUid ?: candidate) }
            ?.let { documents.exportCalDavFamily(view, sourceId, it).icalendar }
        // The first matching case wins, and a deferred deletion never yields a conflict.
        val reason = when {
            deferred -> null
            state.deleted && collisions.isNotEmpty() -> "uid_collision"
            // Another resource already binds records of the incoming family, and no rebind
            // accounts for it.
            rebind == null && currentStates.any { other ->
                other.uri != state.uri && other.records.any { it.id in current?.recordIds.orEmpty() }
            } -> "uid_collision"
            // private_changed covers an unbound resource meeting an existing family without a
            // rebind, a rebind source that is not pending, unpublished private work on the bound
            // resource, and a rebind whose live records differ from the family's.
            !((rebind != null || state.records.isNotEmpty() || current?.recordIds.isNullOrEmpty()) &&
                (rebind == null || rebind.pending) &&
                !(rebind ?: state).hasUnpublishedPrivateWork()) ||
                (rebind != null && rebind.records.filterNot(MorgaDavTeamBinding::deleted)
                    .map(MorgaDavTeamBinding::id).toSet() != current?.recordIds.orEmpty()) ->
                "private_changed"
            // Both UIDs must be known and differ, for example family abc against incoming xyz.
            previousUid != null && candidate != null && previousUid != candidate -> "uid_changed"
            else -> null
        }
        val conflict = reason?.let {
            MorgaDavTeamConflict(
                collectionId = collection.id,
                epoch = collection.keyEpoch,
                teamId = teamId,
                teamRevision = cohort.snapshot.revision,
                keyEpoch = cohort.snapshot.keyEpoch,
                bufferRevision = cohort.snapshot.bufferRevision,
                uri = state.uri,
                davRevision = state.revision,
                local = exported,
                remote = remote,
                reason = it,
                interpretationTimeZone = context,
                rebindFrom = rebind?.let { stored -> MorgaDavTeamRebind(stored.uri, stored.revision) },
            )
        }
        return Candidate(
            cohort,
            state,
            previousUid,
            candidate,
            exported,
            remote,
            context,
            rebind,
            deferred,
            conflict,
        )
    }

    // Applies the chosen conflict resolution for a candidate and sends the prepared team change.
    private suspend fun receive(
        value: Candidate,
        choice: MorgaDavConflictResolution?,
    ) {
        var proposed = view(value.cohort)
        // Only a local resolution keeps the old UID; every other choice uses the incoming one.
        val retained = if (choice == MorgaDavConflictResolution.LOCAL) {
            value.oldUid ?: value.incomingUid
        } else {
            value.incomingUid
        }
        // For any choice except LOCAL, including null, a differing old UID's rows are first
        // replaced with no text, then the retained UID's rows are replaced from the remote text.
        if (choice != MorgaDavConflictResolution.LOCAL) {
            value.oldUid?.takeIf { it != value.incomingUid }?.let {
                proposed = documents.prepareTeamCalDavReplacement(
                    proposed, teamId, "", it, receiveRows(proposed, it), null,
                    session.userId, value.context,
                ).snapshot
            }
            retained?.let {
                proposed = documents.prepareTeamCalDavReplacement(
                    proposed, teamId, "", it, receiveRows(proposed, it), value.remote,
                    session.userId, value.context,
                ).snapshot
            }
        }
        // Archived ids are cohort records that are no longer live in the proposal.
        val before = value.cohort.records.map { it.recordId }.toSet()
        val archived = before - proposed.records.filterNot { it.deleted }
            .map { it.recordId }
            .toSet()
        val core = value.cohort.snapshot
        val originals = originals(core)
        val payload = originals.prepare(
            core, groups(proposed), key, archived,
        )
        val root = core.records.single { it.id == teamId }
        // Without a new source index, the team root is sent unchanged as the source at its current
        // revision, busy value, details and format version.
        val finalPayload = if (payload.source != null) {
            payload
        } else {
            payload.copy(
                MorgaDavTeamChange(teamId, root.revision, false, root.busy, root.details, root.formatVersion),
            )
        }
        // Bindings cover the rebind source's or the resource's records plus every proposed record
        // with the retained or old UID, each at its snapshot revision, or 0 when absent.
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
        /**
         * All given records must share one interpretation time zone; when none carries one, the
         * default is used.
         */
        fun candidateContextFor(cohort: TeamCalendarOriginalCohort, ids: Set<String>): String {
            val values = cohort.records
                .filter { it.recordId in ids }
                .mapNotNull { it.original?.document?.interpretationTimeZone }
                .distinct()
            require(values.size <= 1)
            return values.singleOrNull() ?: calendarOriginalDefaultTimeZone()
        }

        fun candidateUid(raw: String?, context: String): String? {
            if (raw === null) return null
            val uids = readCalendarFileInContext(raw, context)
                .map(::calendarBaseUid)
                .distinct()
            require(uids.size == 1 && uids.single().isNotBlank())
            return uids.single()
        }

        fun receiveRows(snapshot: CalendarEventStoreSnapshot, uid: String): List<StoredCalendarEvent> =
            snapshot.records.filter { calendarBaseUid(it.event) == uid }
    }

    // Runs two passes and reads again before each step. The first exports each unblocked family
    // whose resource is neither pending nor already current; the second retires resources whose
    // records are all deleted. The result counts the operations sent.
    private suspend fun publishCurrent(blocked: Set<String>): Int {
        var pendingCount = 0
        val cohort = read()
        view(cohort).calDavFamilies(sourceId)
            .map { it.uid }
            .forEach { uid ->
                if (uid in blocked) return@forEach
                val loaded = read()
                val currentSnapshot = view(loaded)
                val remote = resources.current(loaded.snapshot)
                // A family that disappeared since the first read is skipped.
                val family = currentSnapshot.calDavFamilies(sourceId).singleOrNull { it.uid == uid } ?: return@forEach
                val owners = remote.filter { resource -> resource.records.any { it.id in family.recordIds } }
                // A family bound by two resources fails this require.
                require(owners.size <= 1)
                val resource = owners.singleOrNull()
                if (resource != null && resource.pending) return@forEach
                // Nothing to publish when the resource already binds exactly these records at their current revisions.
                if (resource != null && !resource.deleted &&
                    resource.records.map { it.id }.toSet() == family.recordIds &&
                    resource.records.all { it.boundRevision == it.revision && it.boundEpoch == it.keyEpoch && it.resourceRevision == resource.revision }
                ) return@forEach
                // A family without a resource gets a fresh uri and DAV revision 0.
                val resourceUri = resource?.uri ?: "${newCalendarRecordId()}.ics"
                val revision = resource?.revision ?: 0L
                // Affected ids include records still bound to the resource, so bindings that left
                // the family are sent too; getValue throws for an id missing from the snapshot.
                val affected = (family.recordIds + resource?.records.orEmpty().map { it.id }).let { ids ->
                    val rows = loaded.snapshot.records.associateBy { it.id }
                    ids.map { MorgaDavTeamApplied(it, rows.getValue(it).revision) }
                }
                val publication = documents.exportCalDavFamily(currentSnapshot, sourceId, family)
                execute(loaded.snapshot, "team_publish", resourceUri, revision, null, affected, publication.icalendar)
                pendingCount++
            }

        val resourcesAfter = resources.current(read().snapshot)
        resourcesAfter
            .filter { !it.pending && !it.deleted }
            .map { it.uri }
            .forEach { resourceUri ->
                val loaded = read()
                val resource = resources.current(loaded.snapshot).single { it.uri == resourceUri }
                // Only a resource none of whose records is still live is retired here; the first
                // pass keeps the others current.
                if (resource.pending || resource.deleted || resource.records.any { !it.deleted }) return@forEach
                val root = loaded.snapshot.records.single { it.id == teamId }
                // A resource without bindings sends the unchanged team root so the operation still
                // carries a change; otherwise only its deleted bindings are listed.
                val targetRoot = if (resource.records.isEmpty()) {
                    TeamCalendarOriginalPreparation(
                        MorgaDavTeamChange(teamId, root.revision, false, root.busy, root.details, root.formatVersion),
                        emptyList()
                    )
                } else null
                val ids = resource.records.map { MorgaDavTeamApplied(it.id, it.revision) }
                execute(loaded.snapshot, "team_publish", resourceUri, resource.revision, targetRoot, ids, null)
                pendingCount++
            }
        return pendingCount
    }

    // Holds what receive needs so a candidate is applied without recomputation; resolve compares
    // its conflict field for equality.
    private data class Candidate(
        val cohort: TeamCalendarOriginalCohort,
        val state: MorgaDavTeamResource,
        val oldUid: String?,
        val incomingUid: String?,
        val local: String?,
        val remote: String?,
        val context: String,
        val rebind: MorgaDavTeamResource?,
        val deferredDeletion: Boolean,
        val conflict: MorgaDavTeamConflict?
    )
}
