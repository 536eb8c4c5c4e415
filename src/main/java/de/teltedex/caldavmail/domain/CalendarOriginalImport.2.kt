/*
 * Imports a calendar file's text as the authoritative original of one importable local file
 * source, turning each readable event component into a stored record linked back to the published
 * document. The caller's snapshot is checked, then either returned unchanged when the same bytes
 * are already stored intact, or extended with new records, a calendar definition and the source
 * registration. The new snapshot is validated and exported before it is returned. The plain
 * function delegates with the same arguments.
 */
package de.teltedex.caldavmail.domain

/**
 * Creates a new authoritative original-file source for import. Existing overlaps abort the
 * whole import; identical currently expanded files are idempotent.
 */
internal suspend fun CalendarOriginalDocuments.prepareOriginalImport(
    current: CalendarEventStoreSnapshot,
    text: String,
    cloudEligible: Boolean,
    targetSourceId: String?,
    cloudUserId: String?,
    expectedUid: String,
    interpretationTimeZone: String? = null
): CalendarOriginalImport {
    // Passes when the import is not cloud-eligible, no user is given, the store has no user yet,
    // or the users match.
    require(
        !cloudEligible || cloudUserId == null || current.cloudUserId.isEmpty() ||
            current.cloudUserId == cloudUserId
    ) { "Der Kalenderspeicher ist bereits einem anderen MOrga-Benutzer zugeordnet." }
    // A null or unknown targetSourceId, a source that cannot import, or several matches all fail
    // here.
    val target = calendarFileSources(current).singleOrNull {
        it.id == targetSourceId && it.canImport
    } ?: throw IllegalArgumentException(
        "Der Zielkalender für den Import ist nicht verfügbar."
    )
    val calendarId = morgaCalendarRecordId(target.id)
        ?: throw IllegalArgumentException(
            "Das Original benötigt einen lokalen MOrga-Kalender."
        )
    // Any pending original conflict on this calendar or source blocks the import.
    require(current.originalSourceConflicts.none { calendarId in it.sourceIds } &&
        current.records.none { it.sourceId == target.id && it.original != null && it.conflict != null }) {
        "Bitte den Originalkonflikt vor dem Import auflösen."
    }
    val bytes = originalUtf8(text)
    val digest = calendarOriginalDigest(bytes)
    // Reusing the time zone stored for the same bytes keeps a repeated import interpreted as
    // before; otherwise the caller's zone, normalized, or the default applies.
    val retainedContext = current.originalSources.singleOrNull {
        it.sourceId == target.id && it.document.generation == digest
    }?.document?.interpretationTimeZone?.takeIf(String::isNotEmpty)
    val importContext = retainedContext ?: interpretationTimeZone?.let {
        normalizeCalendarOriginalTimeZone(it)
    } ?: calendarOriginalDefaultTimeZone()
    val components = inspectCalendarOriginal(text, importContext)
    // A file with no components skips parsing; zero events then match zero components.
    val events = if (components.isEmpty()) emptyList() else readCalendarFileInContext(text, importContext)
    require(events.size == components.size) {
        "Das Kalenderoriginal enthält nicht vollständig lesbare Terminkomponenten."
    }
    // A blank expectedUid skips this check.
    require(expectedUid.isBlank() || events.any { calendarBaseUid(it) == expectedUid }) {
        "Die Kalenderdatei enthält nicht die erwartete Einladung."
    }

    val existingOriginal = current.originalSources.singleOrNull {
        it.sourceId == target.id && it.document.generation == digest
    }
    // Same digest already stored for this source: the import is idempotent if the stored copy is
    // still complete.
    if (existingOriginal != null) {
        val dated = load(existingOriginal.document)
        // Equal text is also required, not just an equal digest.
        require(dated.text == text)
        val records = current.records.filter {
            !it.deleted && it.sourceId == target.id &&
                it.original?.document == existingOriginal.document
        }
        // Both set and count must match, so a lost, extra or repeated component fails.
        require(records.map { it.original!!.component }.toSet() == components.toSet() &&
            records.size == components.size) {
            "Die vorhandene Originalquelle ist nicht mehr vollständig unverändert."
        }
        // Nothing is written; every event counts as a duplicate.
        return CalendarOriginalImport(current, CalendarImportResult(0, events.size, 0))
    }
    // Deleted records are kept in this set, so overlap with them also aborts.
    val existingUids = current.records
        .filter { it.sourceId == target.id }
        .map { calendarBaseUid(it.event) }
        .toSet()
    // One overlapping UID rejects the whole file; nothing is imported partially.
    require(events.none { calendarBaseUid(it) in existingUids }) {
        "Die Originaldatei überschneidet sich mit vorhandenen oder gelöschten Terminen; sie wurde nicht teilweise importiert."
    }
    // For example, 99,990 stored records plus 11 events exceeds the limit and fails.
    require(current.records.size + events.size <= 100000) {
        "Der Terminspeicher hat seine maximale Größe erreicht."
    }

    val document = publish(text, interpretationTimeZone = importContext)
    val timestamp = currentMorgaEpochMillis()
    // Event i is linked to component i; the earlier size check makes the indexes line up.
    val records = events.mapIndexed { index, event ->
        StoredCalendarEvent(
            recordId = newCalendarRecordId(),
            sourceId = target.id,
            event = event.copy(
                calendarId = target.id,
                origin = CalendarEventOrigin.MORGA_LOCAL,
                sourceName = target.name,
                resourceId = "",
                etag = ""
            ),
            modifiedAtEpochMillis = timestamp,
            dirty = cloudEligible,
            original = CalendarOriginalLink(document.reference, components[index])
        )
    }
    // The definition is added only when missing, so no duplicate calendar entry appears.
    val definitions = if (current.calendars.any { it.id == calendarId }) {
        current.calendars
    } else {
        current.calendars + MorgaCalendarDefinition(calendarId, target.name)
    }
    // The user id is recorded only for a cloud-eligible import with a given user.
    val snapshot = current.copy(
        records = current.records + records,
        calendars = definitions,
        cloudUserId = if (cloudUserId != null && cloudEligible) cloudUserId else current.cloudUserId,
        originalSources = current.originalSources +
            CalendarOriginalSource(target.id, document.reference),
        authoritativeOriginalSourceScopes = current.authoritativeOriginalSourceScopes + target.id
    )
    // Validation runs before export, so a rejected snapshot is never exported.
    validateSnapshot(snapshot)
    exportSnapshot(snapshot, target.id)
    return CalendarOriginalImport(
        snapshot = snapshot,
        result = CalendarImportResult(
            imported = records.size,
            duplicates = 0,
            conflicts = 0,
            sourceChanged = true
        )
    )
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("prepareOriginalImportOf")
internal suspend fun prepareOriginalImport(originals: CalendarOriginalDocuments, current: CalendarEventStoreSnapshot, text: String, cloudEligible: Boolean, targetSourceId: String?, cloudUserId: String?, expectedUid: String, interpretationTimeZone: String? = null): CalendarOriginalImport =
    originals.prepareOriginalImport(current, text, cloudEligible, targetSourceId, cloudUserId, expectedUid, interpretationTimeZone)
