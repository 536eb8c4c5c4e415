/*
 * Plans how one page of remote calendar stream entries is applied to the local event store
 * snapshot. Entries are first sorted into source, deletion and event maps, with each one passed to
 * a revision guard and format versions kept from going backwards. Calendar sources linked by
 * events, group members and pending conflict rows then form an undirected graph, which is closed
 * over legacy events and split into connected components. Entries outside the graph are applied
 * one by one; each component is assembled as a cohort, stored as a source conflict, and merged
 * from the remote side only when no local change disagrees.
 */
package de.teltedex.caldavmail.domain

suspend fun CalendarOriginalDocuments.prepareOriginalStream(
    known: CalendarEventStoreSnapshot,
    entries: List<CollectionPageRecord>,
    cursor: Long,
): CalendarOriginalStreamPlan {
    // The guard is built from the known snapshot and receives each source, deletion and event in
    // page order, before any of them is stored.
    val remoteGuard = CalendarRemoteRevisionGuard(known)
    val sources = mutableMapOf<String, CalendarOriginalSourcePayload>()
    val deletedSources = mutableMapOf<String, CalendarOriginalConflictDeletion>()
    val events = mutableMapOf<String, CollectionPageRecord>()
    val calendarRecords = mutableMapOf<String, CollectionPageRecord>()
    // Holds the last format seen per (type, id) within this page only, defaulting to 1, so a
    // format-2 entry followed by a format-1 entry for the same key fails the check below.
    val streamFormats = mutableMapOf<Pair<String, String>, Int>()
    entries.forEach { entry ->
        require(entry.remote.formatVersion in 1..2)
        val key = entry.type to entry.id
        val currentFormat = entry.remote.formatVersion
        val knownFormat = streamFormats[key] ?: 1
        require(currentFormat >= knownFormat) { "Das Kalenderformat darf nicht zurückgesetzt werden." }
        streamFormats[key] = entry.remote.formatVersion
        when (entry.type) {
            "calendar.source" -> {
                // Only format-2 sources become payloads or deletions here; format-1 calendar
                // records are just kept in calendarRecords and are decoded further down if their
                // id joins the graph.
                if (entry.remote.formatVersion == 2) {
                    if (entry.remote.deleted) {
                        val deletion = CalendarOriginalConflictDeletion(
                            entry.id,
                            entry.remote.revision,
                        )
                        remoteGuard.sourceDeletion(deletion)
                        deletedSources[entry.id] = deletion
                        // A later entry for the same id replaces an earlier one, and the live and
                        // deleted maps are kept disjoint so each id ends up in at most one of
                        // them.
                        sources.remove(entry.id)
                    } else {
                        val source = CalendarOriginalSourcePayload.decode(
                            entry.id,
                            entry.remote.payload,
                            entry.remote.revision,
                        )
                        remoteGuard.source(source)
                        sources[entry.id] = source
                        deletedSources.remove(entry.id)
                    }
                }
                // Every source entry is kept regardless of format; the last one per id wins.
                calendarRecords[entry.id] = entry
            }
            "calendar.event" -> {
                // Events of both formats are guarded; the last entry per id wins in the events
                // map.
                remoteGuard.event(entry.id, entry.remote)
                events[entry.id] = entry
            }
            else -> error("Unbekannter Kalenderdatensatz.")
        }
    }

    val localByEventId = known.records.associateBy { it.recordId }
    // If two conflict rows carry the same record id, associateBy keeps the last one.
    val pendingByEventId = known.originalSourceConflicts
        .flatMap { it.records }
        .associateBy { it.recordId }
    // Decodes every non-deleted incoming event, so deleted events have no entry here and only
    // their local or pending views count.
    val currentEvents = events.values
        .filterNot { it.remote.deleted }
        .associate { entry ->
            val local = CalendarEventStoreCodec.decodeRecord(
                entry.remote.payload,
                entry.remote.revision,
                false,
            )
            // A decoded event must carry the entry's id and must have an original exactly when the
            // entry is format 2.
            require(local.recordId == entry.id && (local.original != null) == (entry.remote.formatVersion == 2))
            entry.id to local
        }

    // Undirected adjacency sets keyed by source record id; connect({a, b, c}) yields a->{b, c},
    // b->{a, c} and c->{a, b}, while node adds a vertex with no edges.
    val graph = mutableMapOf<String, MutableSet<String>>()
    fun node(sourceId: String) {
        graph.getOrPut(sourceId) { mutableSetOf() }
    }
    fun connect(sourceIds: Set<String>) {
        sourceIds.forEach { scope ->
            node(scope)
            graph.getValue(scope).addAll(sourceIds - scope)
        }
    }
    fun sourceIdOf(event: StoredCalendarEvent): String {
        // Maps the event's source id to a calendar record id; a null result throws, so every event
        // reaching the graph must belong to such a source.
        val sourceId = morgaCalendarRecordId(event.sourceId)
        require(sourceId != null) { "Ein Originaltermin benötigt eine MOrga-Kalenderquelle." }
        return sourceId
    }
    (sources.keys + deletedSources.keys).forEach(::node)
    events.values.filter { it.remote.formatVersion == 2 }.forEach { entry ->
        val before = listOfNotNull(currentEvents[entry.id], localByEventId[entry.id], pendingByEventId[entry.id])
        connect(before.map(::sourceIdOf).toSet())
    }
    sources.values.forEach { source ->
        source.groups
            .flatMap { it.members }
            .forEach { member ->
                val previous = localByEventId[member.recordId] ?: pendingByEventId[member.recordId]
                if (previous != null) {
                    connect(
                        setOf(
                            source.calendar.id,
                            sourceIdOf(previous),
                        ),
                    )
                }
            }
    }
    // Legacy events do not reference their source. One touching the graph is pulled into it
    // when it spans several sources, a deleted source or a pending conflict row.
    val legacyEventIds = mutableSetOf<String>()
    // Repeats until the graph stops changing, because a conflict row pulled in can make further
    // legacy events touch the graph and the reverse. Sets are copied for the comparison since
    // connect mutates them in place.
    do {
        val beforeSize = graph.mapValues { it.value.toSet() }
        known.originalSourceConflicts.forEach { conflict ->
            if (conflict.sourceIds.any(graph::containsKey)) connect(conflict.sourceIds)
        }
        events.values
            .filter { it.remote.formatVersion == 1 }
            .forEach { entry ->
                val related = listOfNotNull(currentEvents[entry.id], localByEventId[entry.id], pendingByEventId[entry.id])
                val ids = related.map(::sourceIdOf).toSet()
                if (ids.any(graph::containsKey) && (ids.size > 1 || ids.any(deletedSources::containsKey) || pendingByEventId[entry.id] != null)) {
                    connect(ids)
                    legacyEventIds.add(entry.id)
                }
            }
    } while (beforeSize != graph.mapValues { it.value.toSet() })

    // Sources and deletions held in pending conflict rows, used for graph vertices that have no
    // payload in this page.
    val knownConflictSources = known.originalSourceConflicts
        .flatMap { it.sources }
        .associateBy { it.id }
    val knownConflictDeletions = known.originalSourceConflicts
        .flatMap { it.deletedSources }
        .associateBy { it.id }
    // Gives every vertex without a payload one: from a format-1 calendar record in this page, else
    // from a stored conflict source, else from a stored conflict deletion. When none exists the
    // stream must be replayed, as the cohort could not be assembled.
    graph.keys.forEach { sourceId ->
        if (sources[sourceId] != null || deletedSources[sourceId] != null) return@forEach
        val calendarRecord = calendarRecords[sourceId]
        if (calendarRecord != null && calendarRecord.remote.formatVersion == 1) {
            if (calendarRecord.remote.deleted) {
                deletedSources[sourceId] = CalendarOriginalConflictDeletion(
                    id = sourceId,
                    revision = calendarRecord.remote.revision,
                    formatVersion = 1,
                )
            } else {
                sources[sourceId] = CalendarOriginalSourcePayload(
                    calendar = MorgaCalendarDefinition.decode(
                        sourceId,
                        calendarRecord.remote.payload,
                        calendarRecord.remote.revision,
                    ),
                    groups = emptyList(),
                    formatVersion = 1,
                )
            }
        } else {
            knownConflictSources[sourceId]?.let { source ->
                sources[sourceId] = CalendarOriginalSourcePayload.decodeConflict(
                    id = sourceId,
                    raw = source.payload,
                    revision = source.revision,
                )
                return@forEach
            }
            deletedSources[sourceId] = knownConflictDeletions[sourceId]
                ?: throw CollectionStreamReplayRequired()
        }
    }
    // Connected components of the source graph.
    val components = buildList {
        // Breadth-first search: filter(component::add) forwards only newly added vertices, so each
        // vertex enters the stack once and each lands in exactly one component.
        val all = graph.keys.toMutableSet()
        while (all.isNotEmpty()) {
            val component = mutableSetOf(all.first())
            val stack = ArrayDeque(component)
            while (stack.isNotEmpty()) {
                graph.getValue(stack.removeFirst())
                    .filter(component::add)
                    .forEach(stack::addLast)
            }
            all.removeAll(component)
            add(component)
        }
    }
    // Graph keys are calendar record ids; they are converted to source ids to compare with the
    // sourceId of events.
    val inclusiveScopes = graph.keys.map(::morgaCalendarSourceId).toSet()
    // Cohort events are the pulled-in legacy events, format-2 events whose source in any view lies
    // in the graph, and deleted events whose local row belonged to a deleted source.
    val inclusiveEventIds = events.values
        .filter { entry ->
            entry.id in legacyEventIds || (entry.remote.formatVersion == 2 && (currentEvents[entry.id]?.sourceId in inclusiveScopes || localByEventId[entry.id]?.sourceId in inclusiveScopes || pendingByEventId[entry.id]?.sourceId in inclusiveScopes)) ||
                (entry.remote.deleted && localByEventId[entry.id]?.sourceId in deletedSources.keys.map(::morgaCalendarSourceId))
        }
        .map { it.id }
        .toSet()

    var next = known
    entries
        .filter {
            // Since && binds tighter than ||, this keeps events outside the cohorts and sources
            // outside the graph, applied directly in page order.
            it.type == "calendar.event" &&
                it.id !in inclusiveEventIds ||
                it.type == "calendar.source" &&
                it.id !in graph
        }
        .forEach { entry ->
            when (entry.type) {
                "calendar.event" -> next = next.receiveCalendarCloudEvent(
                    entry.id,
                    entry.remote,
                )
                "calendar.source" -> next = next.receiveCalendarCloudDefinition(
                    entry.id,
                    entry.remote,
                )
            }
        }
    val replacedScopes = mutableSetOf<String>()
    components.forEach { component ->
        val scopes = component.map(::morgaCalendarSourceId).toSet()
        // A component's events are those whose source in any view falls in its scopes, ordered by
        // remote revision.
        val componentEvents = events.values
            .filter { entry ->
                entry.id in inclusiveEventIds && (
                    currentEvents[entry.id]?.sourceId in scopes ||
                        localByEventId[entry.id]?.sourceId in scopes ||
                        pendingByEventId[entry.id]?.sourceId in scopes
                    )
            }
            .sortedBy { it.remote.revision }
        val view = assembleCohort(
            sources = component.mapNotNull(sources::get),
            incomingEvents = componentEvents,
            known = next,
            deletedSources = component.mapNotNull(deletedSources::get),
        )
        // Any view that is not Complete aborts the whole plan, so no partly merged snapshot is
        // returned.
        if (view !is CalendarOriginalRemoteView.Complete) {
            throw CollectionStreamReplayRequired()
        }
        val remoteConflict = CalendarOriginalSourceConflict.from(view, cursor)
        val overlapping = next.originalSourceConflicts.filter { current -> current.sourceIds.any(component::contains) }
        // Stored conflicts touching this component must lie wholly inside it and must not be newer
        // than the cursor.
        require(overlapping.all { component.containsAll(it.sourceIds) && cursor >= it.remoteRevision })
        val affected = affectedLocalRecordIds(view, next.records)
        // The untouched automatic default calendar is skipped so its dirty flag alone does not
        // block the merge.
        val hasLocalChanges = next.calendars.any { it.id in component && it.dirty && !next.isUntouchedAutomaticDefault(it) } ||
            next.calendarTombstones.any { it.id in component && it.dirty } ||
            next.records.any { it.recordId in affected && (it.dirty || it.conflict != null) }
        // The publication check runs only when there are local changes to compare.
        val matchesLocal = hasLocalChanges && view.matchesLocalPublication(next)
        // The new conflict always replaces every overlapping stored conflict before the decision
        // below.
        next = next.copy(
            originalSourceConflicts = next.originalSourceConflicts -
                overlapping.toSet() + remoteConflict,
        )
        // Merges from the remote side only when no conflict was pending and local state is either
        // unchanged or already equal to the remote publication.
        if (overlapping.isEmpty() && (!hasLocalChanges || matchesLocal)) {
            val previous = next
            val merged = previous.resolveOriginalSourceCohort(
                remoteConflict,
                useRemote = true,
                now = currentMorgaEpochMillis(),
            )
            next = merged.copy(
                records = merged.records.map { record ->
                    previous.records.singleOrNull {
                        matchesLocal &&
                            it.conflict == null &&
                            it.sourceId == record.sourceId &&
                            it.recordId == record.recordId &&
                            it.event == record.event &&
                            it.original == record.original &&
                            it.deleted == record.deleted
                    }?.copy(remoteRevision = record.remoteRevision, dirty = false)
                        ?: previous.records.singleOrNull {
                            !it.dirty &&
                                it.conflict == null &&
                                it.canonicalRemoteRecord() ==
                                record.canonicalRemoteRecord()
                        } ?: record
                },
                calendars = merged.calendars.map { calendar ->
                    previous.calendars.singleOrNull {
                        // Calendars follow the same pattern, matched by id and name.
                        matchesLocal && it.id == calendar.id && it.name == calendar.name
                    }?.copy(revision = calendar.revision, dirty = false)
                        ?: previous.calendars.singleOrNull {
                            !it.dirty && it.id == calendar.id &&
                                it.revision == calendar.revision &&
                                it.name == calendar.name
                        } ?: calendar
                },
                calendarTombstones = merged.calendarTombstones.map { tombstone ->
                    previous.calendarTombstones.singleOrNull {
                        // Tombstones are reused only when local matches, with the remote revision
                        // taken and dirty cleared.
                        matchesLocal && it.id == tombstone.id
                    }?.copy(revision = tombstone.revision, dirty = false) ?: tombstone
                },
            )
            replacedScopes.addAll(view.originalScopes)
        } else {
            // On a pending or disagreeing component the new conflict stays stored and the snapshot
            // is passed through retainOriginalSourceConflicts with the known snapshot.
            next = next.retainOriginalSourceConflicts(known)
        }
    }
    // The cursor becomes the snapshot's sync revision whether or not any component was merged.
    return CalendarOriginalStreamPlan(next.copy(syncRevision = cursor), replacedScopes)
}

/**
 * True only when every affected local row is conflict-free and mirrors the view, deleted rows
 * having no remote record and being clean, deleted remotely or never uploaded (revision at most
 * 0); every remote record is live locally; each source calendar encodes identically; each deletion
 * has a tombstone; and the stored original sources in the view's scopes equal those built from the
 * groups.
 */
private fun CalendarOriginalRemoteView.Complete.matchesLocalPublication(
    local: CalendarEventStoreSnapshot,
): Boolean {
    val remote = records.associateBy { it.recordId }
    val deletedIds = deletions.map { it.id }.toSet()
    val affected = affectedLocalRecordIds(this, local.records)
    return local.records.filter { it.recordId in affected }.all { row ->
        row.conflict == null && (
            if (row.deleted) remote[row.recordId] == null && (
                !row.dirty || row.recordId in deletedIds || row.remoteRevision <= 0L
            )
            else remote[row.recordId]
                ?.let { row.sourceId == it.sourceId && row.event == it.event && row.original == it.original }
                ?: false
            )
    } && remote.keys.all { id -> local.records.any { it.recordId == id && !it.deleted } } &&
        sources.all { source ->
            local.calendars.singleOrNull { it.id == source.calendar.id }?.encode() == source.calendar.encode()
        } &&
        deletedSources.all { deletion -> local.calendarTombstones.any { it.id == deletion.id } } &&
        local.originalSources.filter { it.sourceId in scopes }.toSet() ==
        sources.flatMap { source -> source.groups.map { CalendarOriginalSource(source.calendar.sourceId, it.reference.document) } }.toSet()
}

/**
 * True only for a calendar with this fixed id and name at revision 0 and version 1 that no record,
 * original source, tombstone, cloud format, authoritative scope or conflict row refers to.
 */
fun CalendarEventStoreSnapshot.isUntouchedAutomaticDefault(
    calendar: MorgaCalendarDefinition,
): Boolean =
    calendar.id == "00000000-0000-4000-8000-000000000000" &&
        calendar.name == "MOrga" &&
        calendar.revision == 0L && calendar.version == 1L &&
        records.none { it.sourceId == calendar.sourceId } &&
        originalSources.none { it.sourceId == calendar.sourceId } &&
        calendarTombstones.none { it.id == calendar.id } &&
        calendar.id !in cloudSourceFormats &&
        calendar.sourceId !in authoritativeOriginalSourceScopes &&
        originalSourceConflicts.none { calendar.id in it.sourceIds }
