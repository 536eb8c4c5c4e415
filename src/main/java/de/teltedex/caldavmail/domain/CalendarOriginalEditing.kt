/*
 * Keeps stored calendar records consistent with the original calendar documents they are linked to
 * when events are edited, removed or split off from a series. Each operation loads the linked
 * document, rewrites its text through a helper, publishes the text and then checks with require
 * that the published component list and the projected events still match what the records expect.
 * Live records that point at a rewritten document get its new reference, a localVersion raised by
 * one and a new modification time. Removed records become dirty, deleted tombstones when
 * cloudEligible is true and are dropped otherwise. createStoredOriginalOccurrence feeds
 * editStoredOriginal, and the removal entry points lead to rebindOriginalMembership or
 * removeStoredOriginalOccurrence.
 */
package de.teltedex.caldavmail.domain

/**
 * Applies one edit to the component linked by edited.original, publishes it and returns the
 * snapshot with the edited record and every sibling on the same document relinked. It throws if
 * the record has no link or if any consistency check fails.
 */
internal suspend fun CalendarOriginalDocuments.editStoredOriginal(
    snapshot: CalendarEventStoreSnapshot,
    edited: StoredCalendarEvent,
    participant: String? = null,
    materializedText: String? = null,
    cancellation: Boolean = false,
    teamEdit: Boolean = false,
): CalendarEventStoreSnapshot {
    val link = requireNotNull(edited.original)
    val before = load(link.document)
    // A non-null materializedText comes from createStoredOriginalOccurrence. It is that caller's
    // unpublished text, which already contains the new override component.
    val sourceText = materializedText ?: before.text
    // With materialized text the new component sits after the stored ones. For example, stored [A,
    // B] plus a new override A' gives the expected list [A, B, A'].
    val expectedComponentsBefore = before.components + listOfNotNull(link.component.takeIf { materializedText != null })
    // Refuses to edit when the source text no longer splits into exactly the expected components
    // in that order.
    require(
        inspectCalendarOriginal(sourceText, before.reference.interpretationTimeZone) ==
            expectedComponentsBefore,
    )
    // A cancellation takes precedence over a participant change, and a participant change takes
    // precedence over a general edit. The flags are not combined.
    val edits = when {
        cancellation -> cancelCalendarOriginalComponent(
            text = sourceText,
            component = link.component,
            event = edited.event,
            interpretationTimeZone = before.reference.interpretationTimeZone,
        )
        participant != null -> editCalendarOriginalParticipation(
            text = sourceText,
            component = link.component,
            event = edited.event,
            participant = participant,
            interpretationTimeZone = before.reference.interpretationTimeZone,
        )
        else -> editCalendarOriginalComponent(
            text = sourceText,
            component = link.component,
            event = edited.event,
            interpretationTimeZone = before.reference.interpretationTimeZone,
            // Team edits pass on the sequence the component currently has in the original.
            teamSequence = if (teamEdit) {
                // The parsed file is indexed by the linked component's position in the expected
                // list, so that list and the parse result must share one order.
                readCalendarFileInContext(sourceText, before.reference.interpretationTimeZone)[
                    expectedComponentsBefore.indexOf(link.component),
                ].sequence
            } else {
                null
            },
        )
    }
    // Publishing happens once, after the edit has been applied to the text. A materialized
    // occurrence is therefore published together with its edit.
    val after = publish(edits, link.document)
    // The edit must neither add, remove nor reorder components. Otherwise the record links would
    // point at the wrong entries.
    val expectedComponents = expectedComponentsBefore
    require(after.components == expectedComponents) {
        "Die bearbeitete Originalkomponente ist nicht mehr eindeutig zugeordnet."
    }
    // Pairs each component with the event read at the same position.
    val projections = after.components.zip(readEvents(after)).toMap()
    val projection = projections.getValue(link.component)
    val expectedComparable = if (edited.event.allDay) {
        originalProjection(edited.event)
    } else {
        // For timed events the edited zone is first replaced by the zone the document ended up
        // with. A zone difference alone therefore passes the check, while every other projected
        // field must round-trip.
        originalProjection(edited.event.copy(timeZoneId = projection.timeZoneId))
    }
    require(expectedComparable == originalProjection(projection)) {
        "Die Bearbeitung kann nicht vollständig im Kalenderoriginal erhalten werden."
    }
    // All-day events take their start, end and zone from the published document, so the stored
    // values are exactly what the original yields.
    val storedEvent = if (edited.event.allDay) {
        edited.event.copy(
            startEpochMillis = projection.startEpochMillis,
            endEpochMillis = projection.endEpochMillis,
            timeZoneId = projection.timeZoneId,
        )
    } else {
        edited.event.copy(timeZoneId = projection.timeZoneId)
    }
    val updatedRecords = snapshot.records.map { record ->
        when {
            /**
             * The edited record is matched first, so it never also falls into the sibling branch
             * below.
             */
            record.recordId == edited.recordId -> edited.copy(
                event = storedEvent,
                original = link.copy(document = after.reference),
            )
            /**
             * Siblings on the same document receive the new reference and a version bump. They
             * inherit dirtiness and the modification time from the edited record.
             */
            !record.deleted && record.sourceId == edited.sourceId &&
                record.original?.document == link.document -> record.copy(
                dirty = record.dirty || edited.dirty,
                modifiedAtEpochMillis = edited.modifiedAtEpochMillis,
                localVersion = record.localVersion + 1L,
                original = record.original.copy(document = after.reference),
            )
            else -> record
        }
    }
    return snapshot.copy(records = updatedRecords)
}

/**
 * Returns null when neither a linked series master nor any matching record with an original is
 * involved, leaving the removal to other code.
 */
internal suspend fun CalendarOriginalDocuments.removeOriginalSelection(
    snapshot: CalendarEventStoreSnapshot,
    sourceId: String,
    event: CalendarEvent,
    matchingIds: Set<String>,
    cloudEligible: Boolean,
): CalendarEventStoreSnapshot? {
    // Only a local occurrence with a recurrence id is resolved against its series master. The
    // master must share the source and the base uid.
    val masters = if (event.origin == CalendarEventOrigin.MORGA_LOCAL && !event.recurrenceId.isNullOrBlank()) {
        snapshot.records
            .filter {
                !it.deleted &&
                    it.sourceId == sourceId &&
                    it.event.uid == event.calendarBaseUid() &&
                    it.event.isLocalSeriesMaster()
            }
    } else {
        emptyList()
    }
    val master = masters.firstOrNull()
    // When the master carries an original, the occurrence is excluded inside the master's
    // component rather than deleted as its own record. This path requires exactly one master
    // candidate.
    if (master?.original != null) {
        require(masters.size == 1) { "Die Originalserie ist nicht eindeutig zugeordnet." }
        return removeStoredOriginalOccurrence(
            snapshot = snapshot,
            master = master,
            occurrence = event,
            removedIds = matchingIds,
            cloudEligible = cloudEligible,
        )
    }
    return when {
        snapshot.records.any { it.recordId in matchingIds && it.original != null } ->
            removeStoredOriginalRecords(
                snapshot = snapshot,
                removedIds = matchingIds,
                cloudEligible = cloudEligible,
            )
        else -> null
    }
}

/**
 * Re-exports every in-scope original document whose component set differs from the set that live
 * records reference, so each document holds only components still in use.
 */
internal suspend fun CalendarOriginalDocuments.normalizeActiveOriginalSources(
    snapshot: CalendarEventStoreSnapshot,
    scopes: Set<String>,
): CalendarEventStoreSnapshot {
    // The comparison is by set, so order and duplicate links are ignored. For example, a document
    // with {A, B} and live links only to {A} counts as changed.
    val changedRoots = snapshot.originalSources
        .filter { it.sourceId in scopes }
        .filter { source ->
            val stored = snapshot.records
                .filter { !it.deleted && it.sourceId == source.sourceId && it.original?.document == source.document }
                .mapTo(hashSetOf()) { it.original!!.component }
            load(source.document).components.toSet() != stored
        }
        .mapTo(LinkedHashSet()) { it.sourceId to it.document }
    if (changedRoots.isEmpty()) return snapshot
    // Nothing is removed here. cloudEligible is true, so every relinked record is marked dirty.
    val materialized = rebindOriginalMembership(
        snapshot = snapshot,
        roots = changedRoots,
        removedIds = emptySet(),
        cloudEligible = true,
    )
    // markOriginalSourceEdits is given both the rebound snapshot and the snapshot before it.
    return markOriginalSourceEdits(materialized, snapshot)
}

/**
 * For each (sourceId, document) root it rewrites the document to keep only the components of its
 * surviving records, then relinks records and source entries to the published reference.
 */
private suspend fun CalendarOriginalDocuments.rebindOriginalMembership(
    snapshot: CalendarEventStoreSnapshot,
    roots: Set<Pair<String, CalendarOriginalReference>>,
    removedIds: Set<String>,
    cloudEligible: Boolean,
): CalendarEventStoreSnapshot {
    val updatedSources = snapshot.originalSources.toMutableList()
    // Keys are the old references, which the record pass below uses to look up the replacement
    // reference.
    val materializedDocuments = mutableMapOf<Pair<String, CalendarOriginalReference>, CalendarOriginalReference>()
    roots.forEach { root ->
        val (sourceId, reference) = root
        // Any stored source conflict touching this source blocks the whole operation.
        require(
            snapshot.originalSourceConflicts.none { conflict ->
                conflict.sourceIds.any { morgaCalendarSourceId(it) == sourceId }
            },
        ) { "Bitte zuerst den Kalenderkonflikt auflösen." }
        val before = load(reference)
        // Survivors are live records of this source, linked to this exact reference, that are not
        // being removed.
        val survivors = snapshot.records.filter {
            !it.deleted &&
                it.recordId !in removedIds &&
                it.sourceId == sourceId &&
                it.original?.document == reference
        }
        require(survivors.none { it.conflict != null })
        val keep = survivors.map { requireNotNull(it.original).component }.toSet()
        // Filtering the document's own list keeps the document order of the kept components.
        val selectedComponents = before.components.filter { it in keep }
        val materialized = exportCalendarOriginalDocuments(
            listOf(
                CalendarOriginalExportPart(
                    documentId = reference.id,
                    text = before.text,
                    selected = selectedComponents.map { CalendarOriginalExportSelection(it) },
                    interpretationTimeZone = reference.interpretationTimeZone,
                ),
            ),
        )
        // The export must produce exactly one event per survivor.
        require(materialized.eventCount == survivors.size)
        val after = publish(materialized.icalendar, reference)
        require(after.components == selectedComponents)
        val afterProjection = after.components.zip(readEvents(after)).toMap()
        // Each survivor must project the same way from the new document as from its record.
        require(
            survivors.all {
                originalProjection(it.event) ==
                    originalProjection(afterProjection.getValue(requireNotNull(it.original).component))
            },
        )
        materializedDocuments[root] = after.reference
        val link = updatedSources.indexOfFirst {
            it.sourceId == sourceId && it.document.id == reference.id
        }
        if (link >= 0) {
            // An existing source entry for this document id must carry the same reference that was
            // loaded, so an entry already pointing at a different reference fails.
            require(updatedSources[link].document == reference)
            updatedSources[link] = CalendarOriginalSource(sourceId, after.reference)
        } else {
            // A source without an entry for this document gets a new entry.
            updatedSources += CalendarOriginalSource(sourceId, after.reference)
        }
    }
    // All records touched in this pass share one timestamp.
    val now = currentMorgaEpochMillis()
    val records = snapshot.records.mapNotNull { record ->
        when {
            /**
             * With cloudEligible false a removed record is dropped from the list instead of being
             * kept as a tombstone.
             */
            record.recordId in removedIds -> if (cloudEligible) {
                record.copy(
                    dirty = true,
                    deleted = true,
                    modifiedAtEpochMillis = now,
                    localVersion = record.localVersion + 1L,
                )
            } else {
                null
            }
            /**
             * Only records whose (sourceId, old reference) was rebound are changed. All others
             * stay as they are.
             */
            !record.deleted && record.original != null ->
                materializedDocuments[record.sourceId to record.original.document]?.let { document ->
                    record.copy(
                        dirty = record.dirty || cloudEligible,
                        modifiedAtEpochMillis = now,
                        localVersion = record.localVersion + 1L,
                        original = record.original.copy(document = document),
                    )
                } ?: record
            else -> record
        }
    }
    return snapshot.copy(records = records, originalSources = updatedSources)
}

/**
 * Removes the given records and trims their original documents down to the components that remain.
 */
internal suspend fun CalendarOriginalDocuments.removeStoredOriginalRecords(
    snapshot: CalendarEventStoreSnapshot,
    removedIds: Set<String>,
    cloudEligible: Boolean,
): CalendarEventStoreSnapshot {
    require(removedIds.isNotEmpty())
    val removed = snapshot.records.filter { it.recordId in removedIds }
    // Every id must resolve to a record, and none may already be deleted or carry a conflict.
    require(removed.size == removedIds.size && removed.all { !it.deleted && it.conflict == null })
    val roots = removed
        .filter { it.original != null }
        .groupBy { it.sourceId to requireNotNull(it.original).document }
    // At least one removed record must have an original. Records without one are still deleted
    // through removedIds.
    require(roots.isNotEmpty())
    return rebindOriginalMembership(snapshot, roots.keys, removedIds, cloudEligible)
}

/**
 * Excludes one occurrence from the master's recurrence in its original document and syncs the
 * master's recurrence properties from the result.
 */
internal suspend fun CalendarOriginalDocuments.removeStoredOriginalOccurrence(
    snapshot: CalendarEventStoreSnapshot,
    master: StoredCalendarEvent,
    occurrence: CalendarEvent,
    removedIds: Set<String>,
    cloudEligible: Boolean,
): CalendarEventStoreSnapshot {
    // The master itself must survive this removal.
    require(master.conflict == null && master.recordId !in removedIds)
    val link = requireNotNull(master.original)
    val before = load(link.document)
    val materialized = excludeCalendarOriginalOccurrence(
        text = before.text,
        master = link.component,
        event = occurrence,
        interpretationTimeZone = before.reference.interpretationTimeZone,
    )
    // No text change and nothing to remove means nothing to do, so the same snapshot is returned.
    if (materialized == before.text && removedIds.isEmpty()) return snapshot
    val after = publish(materialized, link.document)
    val projection = after.components.zip(readEvents(after)).toMap()
        .getValue(link.component)
    // Only the recurrence properties are taken from the published document. The check below
    // requires the rest to project unchanged.
    val updatedMaster = master.event.copy(
        recurrenceProperties = projection.recurrenceProperties,
    )
    require(
        originalProjection(updatedMaster) == originalProjection(projection),
    ) { "Der Serienausschluss kann nicht vollständig im Kalenderoriginal erhalten werden." }
    // Records are relinked only when publishing produced a new reference. Removals apply either
    // way.
    val changed = after.reference != before.reference
    val now = currentMorgaEpochMillis()
    val records = snapshot.records.mapNotNull { record ->
        when {
            record.recordId in removedIds -> if (cloudEligible) {
                record.copy(
                    dirty = true,
                    deleted = true,
                    modifiedAtEpochMillis = now,
                    localVersion = record.localVersion + 1L,
                )
            } else {
                null
            }
            /**
             * On this document only the master record gets the updated event, while every linked
             * record gets the new reference.
             */
            changed && !record.deleted && record.sourceId == master.sourceId &&
                record.original?.document == link.document -> record.copy(
                event = if (record.recordId == master.recordId) updatedMaster else record.event,
                dirty = record.dirty || cloudEligible,
                modifiedAtEpochMillis = now,
                localVersion = record.localVersion + 1L,
                original = record.original.copy(document = after.reference),
            )
            else -> record
        }
    }
    return snapshot.copy(records = records)
}

/**
 * Turns one occurrence of a linked series into its own override component and then applies the
 * edit to that component.
 */
internal suspend fun CalendarOriginalDocuments.createStoredOriginalOccurrence(
    snapshot: CalendarEventStoreSnapshot,
    edited: StoredCalendarEvent,
    master: StoredCalendarEvent,
    participant: String?,
    cancellation: Boolean = false,
    teamEdit: Boolean = false,
): CalendarEventStoreSnapshot {
    require(master.conflict == null && !master.deleted)
    val link = requireNotNull(master.original)
    val before = load(link.document)
    // The text produced here stays unpublished. editStoredOriginal publishes it together with the
    // edit.
    val materialized = materializeCalendarOriginalOccurrence(
        text = before.text,
        master = link.component,
        event = edited.event,
        interpretationTimeZone = before.reference.interpretationTimeZone,
    )
    val materializedComponents = inspectCalendarOriginal(
        materialized,
        before.reference.interpretationTimeZone,
    )
    // Materializing must append exactly one component and leave the existing ones unchanged and in
    // order.
    require(
        materializedComponents.size == before.components.size + 1 &&
            materializedComponents.dropLast(1) == before.components,
    )
    // The new component must belong to the master's series and carry a non-empty recurrence id.
    require(
        materializedComponents.last().run {
            uid == link.component.uid && recurrenceId.isNotEmpty()
        },
    )
    val linked = edited.copy(
        original = CalendarOriginalLink(
            document = link.document,
            component = materializedComponents.last(),
        ),
    )
    // The materialized text is handed on so that editStoredOriginal validates it against the
    // stored components plus the new one.
    return editStoredOriginal(
        snapshot,
        linked,
        participant = participant,
        materializedText = materialized,
        cancellation = cancellation,
        teamEdit = teamEdit,
    )
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("normalizeActiveOriginalSourcesOf")
internal suspend fun normalizeActiveOriginalSources(originals: CalendarOriginalDocuments, snapshot: CalendarEventStoreSnapshot, scopes: Set<String>): CalendarEventStoreSnapshot =
    originals.normalizeActiveOriginalSources(snapshot, scopes)
