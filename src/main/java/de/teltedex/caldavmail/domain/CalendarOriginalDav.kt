/*
 * Maps stored calendar records onto CalDAV UID families and moves whole families between a
 * snapshot and DAV text. calDavFamilies groups a source's file entries by base UID.
 * exportCalDavFamily checks that grouping again and renders the family as one resource. Both
 * prepare functions pass into prepareCalendarDavReplacement, which swaps a family's records for
 * events parsed from incoming text. Each step checks the snapshot it receives with require and
 * throws when the family or its documents no longer match, so callers must pass the snapshot the
 * family was read from.
 */
package de.teltedex.caldavmail.domain

fun CalendarEventStoreSnapshot.calDavFamilies(sourceId: String): List<CalendarDavFamily> =
    calendarFileEntries(records, sourceId).groupBy { it.second.forCalendarFile().calendarBaseUid() }.map { (uid, entries) ->
        require(uid.isNotBlank())
        val ids = entries.map { it.first.recordId }.toSet()
        require(ids.size == entries.size)
        CalendarDavFamily(uid, ids)
    }

suspend fun CalendarOriginalDocuments.exportCalDavFamily(
    snapshot: CalendarEventStoreSnapshot,
    sourceId: String,
    family: CalendarDavFamily,
): CalendarFileExport {
    // The family must be exactly what the current snapshot would compute, so a stale family object
    // is refused rather than exported partially.
    require(snapshot.calDavFamilies(sourceId).singleOrNull { it.uid == family.uid } == family) {
        "Die Kalenderzuordnung hat sich geändert. Bitte erneut abgleichen."
    }
    require(snapshot.records.none { it.recordId in family.recordIds && it.conflict != null }) {
        "Bitte zuerst den Kalenderkonflikt auflösen."
    }
    require(snapshot.originalSourceConflicts.none { conflict -> conflict.sourceIds.any { it.morgaCalendarSourceId() == sourceId } }) {
        "Bitte zuerst den Kalenderkonflikt auflösen."
    }
    // Only the family's records are exported. The time zone comes from the first of them that has
    // an original document and is otherwise empty.
    val export = exportSnapshot(snapshot, sourceId, selectedRecordIds = family.recordIds)
    val timeZone = snapshot.records.filter { it.recordId in family.recordIds }
        .mapNotNull { it.original?.document?.interpretationTimeZone }.firstOrNull().orEmpty()
    val projection = projectCalDavResource(export.icalendar, timeZone)
    val components = inspectGeneratedCalendarExport(projection, timeZone)
    // The projected resource must have one component per record, all under the family UID. If
    // either check fails, the export throws instead of returning a partial file.
    require(components.size == family.recordIds.size && components.all { it.uid == family.uid })
    return CalendarFileExport(projection, components.size)
}

suspend fun CalendarOriginalDocuments.prepareCalDavReplacement(
    current: CalendarEventStoreSnapshot,
    sourceId: String,
    uid: String,
    expected: List<StoredCalendarEvent>,
    text: String?,
    cloudEligible: Boolean,
    cloudUserId: String?,
    interpretationTimeZone: String = calendarOriginalDefaultTimeZone(),
): CalendarDavPreparedChange = prepareCalendarDavReplacement(
    current, sourceId, uid, expected, text, cloudEligible, cloudUserId, interpretationTimeZone,
    ownedTeamCalendarSource = null,
)

suspend fun CalendarOriginalDocuments.prepareTeamCalDavReplacement(
    current: CalendarEventStoreSnapshot,
    teamId: String,
    name: String,
    uid: String,
    expected: List<StoredCalendarEvent>,
    text: String?,
    cloudUserId: String?,
    interpretationTimeZone: String,
): CalendarDavPreparedChange {
    // teamId must be a lowercase version-4 UUID, because it becomes part of the source id
    // "team-calendar:<teamId>".
    require(teamId.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")))
    // A team snapshot may hold only that team's records and no calendar definitions, because no
    // calendar entry is created for it further down.
    require(current.calendars.isEmpty() && current.records.all { it.sourceId == "team-calendar:$teamId" })
    return prepareCalendarDavReplacement(
        current, "team-calendar:$teamId", uid, expected, text, true, cloudUserId,
        interpretationTimeZone = interpretationTimeZone,
        ownedTeamCalendarSource = CalendarFileSource("team-calendar:$teamId", name, true),
    )
}

private suspend fun CalendarOriginalDocuments.prepareCalendarDavReplacement(
    current: CalendarEventStoreSnapshot,
    sourceId: String,
    uid: String,
    expected: List<StoredCalendarEvent>,
    text: String?,
    cloudCalendarsEligible: Boolean,
    cloudUserId: String?,
    interpretationTimeZone: String,
    ownedTeamCalendarSource: CalendarFileSource?,
): CalendarDavPreparedChange {
    // Record ids in expected must be unique, because they are used as set keys below.
    require(uid.isNotBlank() && expected.map { it.recordId }.distinct().size == expected.size)
    val expectedIds = expected.mapTo(HashSet()) { it.recordId }
    // The records the caller expects must still be stored unchanged. If any of them was edited,
    // deleted or is missing, the replacement is refused.
    require(current.records.filter { it.recordId in expectedIds }.toSet() == expected.toSet()) {
        "Die Kalenderzuordnung hat sich geändert. Bitte erneut abgleichen."
    }
    val source = ownedTeamCalendarSource
        ?: requireNotNull(calendarFileSources(current).singleOrNull { it.id == sourceId && it.canImport })
    val calendarId = if (ownedTeamCalendarSource == null) {
        // Only non-team sources get a calendar definition, and its id is derived from sourceId.
        requireNotNull(sourceId.morgaCalendarRecordId())
    } else {
        null
    }
    // A cloud-eligible change may not switch owners while both the snapshot and the caller name a
    // user.
    if (cloudCalendarsEligible && !cloudUserId.isNullOrBlank() && current.cloudUserId.isNotBlank()) {
        require(current.cloudUserId == cloudUserId)
    }
    require(expected.all {
        it.sourceId == sourceId && it.conflict == null && it.event.origin == CalendarEventOrigin.MORGA_LOCAL
    })
    require(current.originalSourceConflicts.none { conflict ->
        conflict.sourceIds.any { it.morgaCalendarSourceId() == sourceId }
    })

    val live = expected.filterNot { it.deleted }
    val families = current.calDavFamilies(sourceId).singleOrNull { it.uid == uid }
        ?.recordIds.orEmpty()
    // The live expected records must form the whole family for uid. If there is no family, the set
    // is empty, so only an all-deleted expected list passes.
    require(families == live.map { it.recordId }.toSet()) {
        "Die Kalenderdatei ist keiner vollständigen UID-Familie zugeordnet."
    }
    // No record outside expected may share this base UID in the source, or it would be left out of
    // the replacement.
    require(current.records.none {
        it.sourceId == sourceId && it.recordId !in expectedIds && it.event.calendarBaseUid() == uid
    })
    // Keys come from base UID plus recurrence id, so a master and two overrides give three
    // distinct keys. A duplicate key shrinks the map and fails the check.
    val oldByKey = expected.associateBy { it.event.replacementKey(uid) }
    require(oldByKey.size == expected.size)
    validateOriginalSourceScopes(current)
    validateSnapshot(current)
    val documentReferences = live.mapNotNull { it.original?.document }.distinct()
    // Every stored original document must still be fully covered by its imported members.
    documentReferences.forEach { reference ->
        val records = current.records.filter { !it.deleted && it.sourceId == sourceId && it.original?.document == reference }
        require(records.none { it.conflict != null })
        requireCompleteCalendarOriginalMembership(
            document = load(reference),
            members = records.map { CalendarOriginalSourceMember(it.recordId, requireNotNull(it.original).component) },
        )
    }
    // Records imported under two different time zones cannot be interpreted consistently, so the
    // family is refused. With no original document, the caller's zone is used.
    val importTimeZone = expected.mapNotNull { it.original?.document?.interpretationTimeZone }.distinct()
    require(importTimeZone.size <= 1) {
        "Die ursprüngliche Zeitzone der DAV-Familie ist nicht eindeutig."
    }
    val contextTimeZone = importTimeZone.singleOrNull() ?: interpretationTimeZone
    val incoming = text?.let {
        // The text must already be in its projected form, so that nothing in it would be dropped
        // when it is stored.
        require(projectCalDavResource(it, contextTimeZone) == it) {
            "Die DAV-Datei enthält nicht unterstützte Kalenderbestandteile."
        }
        readCalendarFileInContext(it, contextTimeZone).also { events ->
            require(events.isNotEmpty() && events.all { event -> event.calendarBaseUid() == uid })
        }
    }.orEmpty()
    val incomingKeys = incoming.map { it.replacementKey(uid) }
    require(incomingKeys.toSet().size == incomingKeys.size)

    // An old document is loaded only when all live records point to the same single one.
    val oldDocument = documentReferences.singleOrNull()?.let { load(it) }
    // The old document can be overwritten only if it holds exactly this family and nothing unsupported.
    val canRewriteInPlace = text != null && oldDocument != null &&
        live.all { it.original?.document == oldDocument.reference } &&
        oldDocument.components.toSet() == live.map { requireNotNull(it.original).component }.toSet() &&
        oldDocument.components.all { it.uid == uid } &&
        projectCalDavResource(oldDocument.text, contextTimeZone) == oldDocument.text
    var cleaned = current
    // Without an in-place rewrite, the originals behind the live records are removed before the
    // new document is published.
    if (!canRewriteInPlace && live.any { it.original != null }) {
        cleaned = removeStoredOriginalRecords(
            current,
            live.filter { it.original != null }.mapTo(HashSet()) { it.recordId },
            cloudCalendarsEligible,
        )
    }
    // The old reference is passed only for an in-place rewrite. Otherwise publish gets null and
    // document stays null when text is null.
    val document = text?.let { publish(it, oldDocument?.reference.takeIf { canRewriteInPlace }, contextTimeZone) }

    val now = currentMorgaEpochMillis()
    // Incoming events are matched to old records by replacement key, which keeps record id and
    // remote revision and raises localVersion by one. Events with no match get fresh ids.
    // components[index] is taken to line up with the parse order of the events.
    val replacements = incoming.mapIndexed { index, event ->
        val old = oldByKey[event.replacementKey(uid)]
        StoredCalendarEvent(
            recordId = old?.recordId ?: newCalendarRecordId(),
            sourceId = sourceId,
            event = event.copy(
                resourceId = "",
                etag = "",
                calendarId = sourceId,
                origin = CalendarEventOrigin.MORGA_LOCAL,
                sourceName = source.name,
            ),
            remoteRevision = old?.remoteRevision ?: 0,
            dirty = old?.dirty == true || cloudCalendarsEligible,
            modifiedAtEpochMillis = now,
            localVersion = (old?.localVersion ?: 0) + 1,
            original = CalendarOriginalLink(requireNotNull(document).reference, document.components[index]),
        )
    }
    val byId = replacements.associateBy { it.recordId }.toMutableMap()
    // Expected records that cleaning dropped are added back, so each one is decided below. A
    // record replaced by an event becomes that replacement. A live record with no replacement
    // becomes a dirty tombstone when cloud-eligible and is dropped otherwise. An already deleted
    // record stays.
    val retained = (cleaned.records + expected.filter { it.recordId !in cleaned.records.mapTo(HashSet()) { r -> r.recordId } }).mapNotNull { record ->
        if (record.recordId !in expectedIds) {
            record
        } else {
            byId.remove(record.recordId) ?: if (!record.deleted) {
                if (cloudCalendarsEligible) {
                    record.copy(dirty = true, deleted = true, modifiedAtEpochMillis = now, localVersion = record.localVersion + 1)
                } else {
                    null
                }
            } else {
                record
            }
        }
    }
    // Replacements still left in byId had no old record, so they are appended as new records.
    val records = retained + byId.values
    require(records.size <= 100_000)
    val calendars = if (calendarId == null || cleaned.calendars.any { it.id == calendarId }) {
        cleaned.calendars
    } else {
        cleaned.calendars + MorgaCalendarDefinition(calendarId, source.name)
    }
    val owner = if (cloudCalendarsEligible && !cloudUserId.isNullOrBlank()) cloudUserId else current.cloudUserId
    // Any entry for the same source and document id is dropped before the new one is added, so an
    // in-place rewrite does not list the document twice.
    val sources = cleaned.originalSources.filterNot {
        document != null && it.sourceId == sourceId && it.document.id == document.reference.id
    } + listOfNotNull(document?.let { CalendarOriginalSource(sourceId, it.reference) })
    val next = cleaned.copy(
        records = records,
        cloudUserId = owner,
        calendars = calendars,
        originalSources = sources,
    ).retainOriginalSources(current).markOriginalSourceEdits(current)
    validateOriginalSourceScopes(next)
    validateSnapshot(next)
    // The result is discarded, so this call only runs the export over the new snapshot before it
    // is returned.
    exportSnapshot(next, sourceId)
    val oldById = current.records.associateBy { it.recordId }
    val nextById = next.records.associateBy { it.recordId }
    return CalendarDavPreparedChange(
        snapshot = next,
        changedRecordIds = (oldById.keys + nextById.keys).filterTo(HashSet()) { oldById[it] != nextById[it] },
    )
}

// Identifies one component of a UID family by its base UID and recurrence id.
private fun CalendarEvent.replacementKey(baseUid: String): Pair<String, String> {
    // An event that already has baseUid as its base UID is used unchanged.
    val normalized = if (calendarBaseUid() == baseUid) {
        this
    } else {
        // Any other event must carry baseUid as its own uid along with a recurrence id. Its
        // recurrence rule and properties are cleared before the key is read.
        require(uid == baseUid && recurrenceId != null)
        copy(recurrenceRule = null, recurrenceProperties = "")
    }
    // A master gives (uid, "") and an override gives (uid, its recurrence id).
    return normalized.calendarBaseUid() to normalized.recurrenceId.orEmpty()
}
