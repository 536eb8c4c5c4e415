package de.teltedex.caldavmail.domain

/**
 * Replaces the events of one mail calendar UID in a calendar file source and,
 * when the family is backed by an original document, publishes and exports it.
 */
suspend fun CalendarOriginalDocuments.replaceMailCalendarFile(
    current: CalendarEventStoreSnapshot,
    text: String,
    uid: String,
    expected: List<StoredCalendarEvent>,
    sourceId: String,
    cloudEligible: Boolean,
    cloudUserId: String?,
): CalendarOriginalImport {
    // Throws both when no importable source has this id and when more than one matches, because
    // singleOrNull yields null in either case.
    val source = calendarFileSources(current).singleOrNull { it.id == sourceId && it.canImport }
        ?: throw IllegalArgumentException("Der Zielkalender ist nicht verf\u00fcgbar.")

    // Marks an event as a local copy that belongs to the target source.
    fun imported(event: CalendarEvent): CalendarEvent = event.copy(
        calendarId = sourceId,
        origin = CalendarEventOrigin.MORGA_LOCAL,
        sourceName = source.name,
        resourceId = "",
        etag = "",
    )

    require(uid.isNotBlank())
    // The family includes deleted records, which is why the comparison below sees them as well.
    val resident = current.mailImportFamily(sourceId = sourceId, uid = uid)
    // Compares as sets, so order and repeats are ignored; any record added, removed or altered
    // since the caller read expected aborts the import.
    if (resident.toSet() != expected.toSet()) throw CalendarMailImportChanged()
    // Passes when the import is not cloud eligible, no user is given, the snapshot has no owner
    // yet, or both users match.
    require(!cloudEligible || cloudUserId.isNullOrBlank() || current.cloudUserId.isBlank() ||
        current.cloudUserId == cloudUserId)
    // Deleted members are kept out here but still used below to block restoring removed
    // occurrences.
    val currentFamily = expected.filterNot { it.deleted }
    // At least one live member is needed, and every live member must be free of conflicts and of
    // local origin.
    require(currentFamily.isNotEmpty() &&
        currentFamily.all { it.conflict == null && it.event.origin == CalendarEventOrigin.MORGA_LOCAL }) {
        "Der Termin kann nicht eindeutig \u00fcberschrieben werden. Bitte zuerst vorhandene Konflikte aufl\u00f6sen."
    }

    val incoming = readMailCalendarFile(text)
    // An empty file fails, as does any event whose base UID differs from uid.
    require(incoming.isNotEmpty() &&
        incoming.all { calendarBaseUid(it) == uid })
    // The family may be linked to at most one original document.
    val references = currentFamily.mapNotNull { it.original?.document }.distinct()
    // Two members linked to the same document pass; one linked and one unlinked member fail,
    // because all must point at that single reference.
    require(references.size <= 1 &&
        (references.isEmpty() || currentFamily.all { it.original?.document == references.single() })) {
        "Die Originalserie ist nicht eindeutig zugeordnet."
    }
    val before = references.singleOrNull()?.let { load(it) }
    if (before != null) {
        validateSnapshot(current)
        // Another conflicted live record of this source in the same document blocks the import,
        // since that document is rewritten.
        require(current.records.none {
            !it.deleted && it.sourceId == sourceId &&
                it.original?.document == before.reference && it.conflict != null
        })
    }
    // Without a document, the current live family serialized to calendar text serves as the merge
    // base.
    val beforeText = before?.text ?: writeCalendarFile(currentFamily.map { it.event })
    // The time zone is an empty string when there is no original document.
    val mergedText = mergeMailCalendarFile(
        beforeText,
        text,
        uid,
        before?.reference?.interpretationTimeZone.orEmpty(),
    )
    // Parse the merged file before publishing so a failing import writes nothing.
    val proposed = if (before == null) readCalendarFile(mergedText)
    else readCalendarFileInContext(mergedText, before.reference.interpretationTimeZone)
    val proposedFamily = proposed.filter { calendarBaseUid(it) == uid }
    val proposedByIdentity = proposedFamily.associateBy { it.mailImportKey() }
    // Keys are base UID plus recurrence id, so two events with the same recurrence id make the map
    // smaller than the list and fail here.
    require(proposedByIdentity.size == proposedFamily.size)
    val removedIdentities = expected
        .filter { it.deleted }
        .mapTo(HashSet()) { it.event.mailImportKey() }
    require(proposedByIdentity.keys.none { it in removedIdentities }) {
        "Die Datei w\u00fcrde ein zuvor gel\u00f6schtes Serienvorkommen wiederherstellen. Bitte die Serie zuerst pr\u00fcfen."
    }
    // Publishing only happens after every check above has passed; it stays null when there is no
    // original document.
    val after = before?.let { publish(mergedText, it.reference) }
    // The components of the published document pair up with the parsed events in order.
    val afterByIdentity = after?.components?.zip(proposed)
        ?.associate { (component, event) -> event.mailImportKey() to component }
        .orEmpty()
    // One timestamp is shared by every record changed in this import.
    val now = currentMorgaEpochMillis()
    // An incoming event without recurrence id replaces the whole family.
    val replacedFamily = incoming.any { it.recurrenceId.isNullOrBlank() }
    val incomingKeys = incoming.mapTo(HashSet()) { it.mailImportKey() }
    // A master event touches every live member; otherwise only matching keys are touched, e.g. an
    // incoming file with just occurrence X touches only record X.
    val oldRecordIds = currentFamily.filter {
        replacedFamily || it.event.mailImportKey() in incomingKeys
    }.mapTo(HashSet()) { it.recordId }
    // Touched records with no proposal in the merged family are marked deleted; dirty stays set
    // once set, and each change raises localVersion by one.
    val records = current.records.map { record ->
        when {
            // Touched family members are replaced by their proposal or deleted.
            record.recordId in oldRecordIds ->
                (proposedByIdentity[record.event.mailImportKey()])
                    ?.let { proposal ->
                        record.copy(
                            event = imported(proposal),
                            dirty = record.dirty || cloudEligible,
                            modifiedAtEpochMillis = now,
                            localVersion = record.localVersion + 1,
                            original = after?.let {
                                // getValue requires the proposal key to exist among the zipped
                                // components, otherwise it throws.
                                CalendarOriginalLink(
                                    it.reference,
                                    afterByIdentity.getValue(proposal.mailImportKey()),
                                )
                            },
                        )
                    } ?: record.copy(
                    dirty = record.dirty || cloudEligible,
                    deleted = true,
                    modifiedAtEpochMillis = now,
                    localVersion = record.localVersion + 1,
                )
            /**
             * Records outside the touched set keep their event and only get the new document
             * reference.
             */
            before != null && record.sourceId == sourceId && !record.deleted &&
                record.original?.document == before.reference ->
                // Rebind other events of the rewritten document to its new reference.
                record.copy(
                    dirty = record.dirty || cloudEligible,
                    modifiedAtEpochMillis = now,
                    localVersion = record.localVersion + 1,
                    original = record.original.copy(document = after!!.reference),
                )
            else -> record
        }
    }.toMutableList()
    // Append events whose UID and recurrence id are not yet in the family.
    val oldKeys = currentFamily.mapTo(HashSet()) { record -> record.event.mailImportKey() }
    // Keys are checked against live members only; keys of deleted members were already rejected
    // above.
    proposedFamily
        .filter { it.mailImportKey() !in oldKeys }
        .forEach { event ->
            records += StoredCalendarEvent(
                recordId = newCalendarRecordId(),
                sourceId = sourceId,
                event = imported(event),
                dirty = cloudEligible,
                modifiedAtEpochMillis = now,
                original = after?.let {
                    CalendarOriginalLink(it.reference, afterByIdentity.getValue(event.mailImportKey()))
                },
            )
        }
    require(records.size <= 100_000)
    // The caller's user becomes owner only for a cloud-eligible import with a non-blank id.
    val withOwner = if (!cloudUserId.isNullOrBlank() && cloudEligible) cloudUserId else current.cloudUserId
    val afterImport = current.copy(records = records, cloudUserId = withOwner)
    // Without an original document there is nothing to validate or export.
    if (after == null) return CalendarOriginalImport(afterImport, CalendarImportResult(incoming.size, 0, 0, false))
    // Validation and export run on this snapshot, not on afterImport.
    val prospective = afterImport.retainOriginalSources(current)
    validateSnapshot(prospective)
    exportSnapshot(prospective, sourceId)
    // The last flag tells the caller that the document was published and exported, unlike the
    // early return.
    return CalendarOriginalImport(prospective, CalendarImportResult(incoming.size, 0, 0, true))
}

fun CalendarEventStoreSnapshot.mailImportFamily(
    sourceId: String,
    uid: String,
): List<StoredCalendarEvent> =
    records.filter { it.sourceId == sourceId && calendarBaseUid(it.event) == uid }

/**
 * A missing recurrence id maps to an empty string, so the master event's key is the base UID
 * paired with "".
 */
private fun CalendarEvent.mailImportKey(): Pair<String, String> =
    calendarBaseUid(this) to recurrenceId.orEmpty()
