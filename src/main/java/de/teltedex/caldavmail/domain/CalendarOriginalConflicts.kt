/*
 * Resolves a stored calendar conflict, then rebuilds each iCalendar original that the local record
 * or the selected record points at. resolveStoredOriginalConflict first runs the ordinary conflict
 * resolution and collects the source-and-document scopes touched. For each scope it loads the
 * current documents, keeps components that no known record version claims, exports one combined
 * document and checks that it parses back into the same live events. Plans for every scope are
 * built before anything is published, so a failed check throws before any publish call. Records in
 * each scope are then relinked to the published or reused document, and the scope's source entry
 * is replaced.
 */
package de.teltedex.caldavmail.domain

/**
 * Yields null for a record without an original; otherwise it pairs the record's sourceId with the
 * id of its original document.
 */
private fun originalConflictScope(record: StoredCalendarEvent): OriginalConflictScope? =
    record.original?.let { OriginalConflictScope(record.sourceId, it.document.id) }

/**
 * Builds the key that matches records to iCalendar components. A master event maps to (base uid,
 * empty string, false). The third value is true only for an all-day override.
 */
private fun originalConflictIdentity(event: CalendarEvent): Triple<String, String, Boolean> {
    val override = event.recurrenceId
    return Triple(
        calendarBaseUid(event),
        override.orEmpty(),
        override?.isNotBlank() == true && event.allDay,
    )
}

/**
 * Resolves a stored conflict and rebuilds every calendar original touched by
 * the local or the selected record, so that all live records of an original
 * stay linked to one consistent document.
 */
public suspend fun resolveStoredOriginalConflict(
    documents: CalendarOriginalDocuments,
    snapshot: CalendarEventStoreSnapshot,
    local: StoredCalendarEvent,
    useRemote: Boolean,
): CalendarEventStoreSnapshot {
    // The caller's local record must equal the snapshot's copy. single throws if no record or more
    // than one record has that recordId.
    require(
        snapshot.records.single { record ->
            record.recordId == local.recordId
        } == local,
    )

    val resolved = resolveCalendarConflict(snapshot, local, useRemote)
    requireOriginalRetention(resolved, originalReferenceRecordIds(snapshot))
    val selected = resolved.records.single { it.recordId == local.recordId }
    // distinct collapses the case where local and selected share one scope into a single plan.
    // When neither record has an original, the plain resolution is returned untouched.
    val affectedOriginals = listOfNotNull(
        originalConflictScope(local),
        originalConflictScope(selected),
    ).distinct()
    if (affectedOriginals.isEmpty()) return resolved

    validateSnapshot(documents, snapshot)
    // Identities are gathered from pre-resolution records, resolved records and every non-deleted
    // remote conflict version. A component claimed by any of these is therefore not treated as
    // unbound.
    val allRecords = snapshot.records + resolved.records
    val remoteRecords = snapshot.records.mapNotNull { record ->
        record.conflict?.takeIf { remote -> !remote.deleted }?.let { remote ->
            CalendarEventStoreCodec.decodeRecord(
                raw = remote.payload,
                revision = remote.revision,
                deleted = false,
            )
        }
    }
    val selectableRecords = allRecords + remoteRecords

    val plans = affectedOriginals.map { scope ->
        // 1. Classify every resolved record against the source-and-document scope.
        val live = resolved.records.filter { record ->
            !record.deleted && originalConflictScope(record) == scope
        }
        // The !! holds here because a non-null scope implies a non-null original.
        val liveByReference = live.groupBy { record -> record.original!!.document }
        // Without live records fall back to the retained source or the local record's original.
        val existingReferences = liveByReference.keys.toList()
        // Live records determine the documents. Only when none remain does the code fall back to
        // the stored source for this scope, or to local's own original, and requireNotNull throws
        // if neither exists.
        val retainedOnlyReferences = if (existingReferences.isNotEmpty()) {
            existingReferences
        } else {
            val source = snapshot.originalSources.singleOrNull { candidate ->
                candidate.sourceId == scope.sourceId &&
                    candidate.document.id == scope.documentId
            }
            listOf(
                requireNotNull(
                    source?.document
                        ?: local.original?.document?.takeIf { originalConflictScope(local) == scope },
                ),
            )
        }
        // 2. Read every logical iCalendar document in this scope first.
        val documentsByReference = retainedOnlyReferences.associateWith { reference ->
            documents.load(reference)
        }
        val knownIdentities = selectableRecords
            .filter { record -> originalConflictScope(record) == scope }
            .mapTo(HashSet()) { record ->
                originalConflictIdentity(record.event)
            }
        var unboundTotal = 0
        val preservedLiveComponents = documentsByReference
            .mapValues { (_, document) ->
                val parsed = readEvents(document)
                // Pairs components with parsed events by position. Components whose identity is
                // unknown are carried over unchanged as extra.
                val extra = document.components.zip(parsed)
                    .filter { (_, projection) ->
                        originalConflictIdentity(projection) !in knownIdentities
                    }
                    .map { (component, _) -> component }
                // Unclaimed components are accepted only when the scope has exactly one document.
                require(retainedOnlyReferences.size == 1 || extra.isEmpty()) {
                    "Das Konfliktoriginal enthält noch nicht zugeordnete Termine. " +
                        "Bitte den vollständigen Kalenderabgleich abwarten."
                }
                unboundTotal += extra.size
                extra
            }

        // 3. Export and independently validate the complete replacement candidate.
        val exported = exportCalendarOriginalDocuments(
            retainedOnlyReferences.map { reference ->
                CalendarOriginalExportPart(
                    scope.documentId,
                    documentsByReference.getValue(reference).text,
                    liveByReference[reference].orEmpty()
                        .map { record -> CalendarOriginalExportSelection(component = record.original!!.component) } +
                        preservedLiveComponents.getValue(reference)
                            .map { component -> CalendarOriginalExportSelection(component = component) },
                    interpretationTimeZone = reference.interpretationTimeZone,
                )
            },
        )
        // The export must contain one event per live record plus every preserved component.
        require(exported.eventCount == live.size + unboundTotal)
        val documentTimeZones = retainedOnlyReferences
            .map { reference -> reference.interpretationTimeZone }
            .filter { timeZone -> timeZone.isNotEmpty() }
            .distinct()
        // Empty time zone strings are ignored. Two different non-empty zones make the documents
        // incompatible.
        require(documentTimeZones.size <= 1) {
            "Die Originalfassungen besitzen widersprüchliche Zeitzonenkontexte."
        }
        val interpretationTimeZone = documentTimeZones.singleOrNull()
            ?: calendarOriginalDefaultTimeZone()
        val exportedComponents = inspectCalendarOriginal(
            exported.icalendar,
            interpretationTimeZone,
        )
        // Parsing is skipped when the export holds no components.
        val parsedEvents = if (exportedComponents.isEmpty()) {
            emptyList()
        } else {
            readCalendarFileInContext(
                exported.icalendar,
                interpretationTimeZone,
            )
        }
        val componentsByIdentity = exportedComponents.zip(parsedEvents).associateBy { (_, event) ->
            originalConflictIdentity(event)
        }
        // associateBy keeps only one entry per identity, so this size check also rejects two
        // exported components that share an identity.
        require(componentsByIdentity.size == live.size + unboundTotal)
        for (record in live) {
            val exportedEvent = componentsByIdentity.getValue(originalConflictIdentity(record.event)).second
            // Each live record must survive the export round trip with an identical projection.
            require(originalProjection(exportedEvent) == originalProjection(record.event)) {
                "Die gewählten Konfliktfassungen können nicht unverändert in einem " +
                    "Kalenderoriginal zusammengeführt werden."
            }
        }
        val firstPrevious = retainedOnlyReferences.first()
        // An existing document whose text already equals the export is reused instead of
        // publishing a new one.
        val reusable = documentsByReference.values
            .firstOrNull { document ->
                document.text == exported.icalendar
            }
        OriginalConflictPlan(
            scope = scope,
            text = exported.icalendar,
            previous = firstPrevious,
            reusable = reusable,
            components = componentsByIdentity.mapValues { (_, pair) -> pair.first },
            interpretationTimeZone = interpretationTimeZone,
        )
    }

    // 4. Publish or reuse each complete document, then link it.
    val now = currentMorgaEpochMillis()
    var mutated = resolved
    for (plan in plans) {
        // Publishing receives the first previous reference and the agreed time zone.
        val published = plan.reusable ?: documents.publish(
            plan.text,
            plan.previous,
            plan.interpretationTimeZone,
        )
        mutated = mutated.copy(
            records = mutated.records.map { record ->
                val scope = originalConflictScope(record)
                // Deleted records and records of other scopes keep their current link.
                if (record.deleted || scope != plan.scope) return@map record
                val link = CalendarOriginalLink(
                    document = published.reference,
                    component = plan.components.getValue(originalConflictIdentity(record.event)),
                )
                // A record whose link is already correct stays as it is. Otherwise it is marked
                // dirty with the new link. Local's localVersion stays the same, while any other
                // relinked record goes up by one, for example from 3 to 4.
                if (record.original == link) record else record.copy(
                    original = link,
                    dirty = true,
                    modifiedAtEpochMillis = now,
                    localVersion = record.localVersion +
                        if (record.recordId == local.recordId) 0L else 1L,
                )
            },
            originalSources = mutated.originalSources.filterNot { source ->
                source.sourceId == plan.scope.sourceId &&
                    source.document.id == plan.scope.documentId
            } + CalendarOriginalSource(
                sourceId = plan.scope.sourceId,
                document = published.reference,
            ),
        )
    }

    // Source retention is reconciled against the original snapshot, and the result is validated
    // against the documents before it is returned.
    val retained = retainOriginalSources(mutated, snapshot)
    validateSnapshot(documents, retained)
    return retained
}
