/*
 * Merges a received invitation text into the original calendar document that stored events link
 * to, and returns an updated snapshot. There are three entry points: replace the component of one
 * stored occurrence, append a new occurrence to a series document, or replace a whole series. Each
 * one loads the linked document, rewrites its text, and re-reads the result. It then checks that
 * the participant's answer is contained exactly once and builds the stored event through
 * originalRequestEvent. The shared tail publishes changed text and re-points every live record of
 * the same source from the old document reference to the published one. The snapshot is validated
 * before and after, and the input snapshot is returned unchanged when nothing differs.
 */
package de.teltedex.caldavmail.domain

/**
 * Pairs one parsed component of the rewritten series with the event built for it and the stored
 * record it matched, which is null for an occurrence that has no record yet.
 */
private data class OriginalRequestTarget(
    val component: CalendarOriginalComponent,
    val event: CalendarEvent,
    val stored: StoredCalendarEvent?
)

/**
 * Builds the lookup key for an occurrence: an empty string when there is no recurrence id, so the
 * series master keys as "", and otherwise the id prefixed by its value type. For example, id R
 * gives "DATE:R" for an all-day event and "DATE-TIME:R" otherwise.
 */
private fun requestOccurrenceKey(event: CalendarEvent): String {
    val id = event.recurrenceId.orEmpty()
    return id.takeIf(String::isNotEmpty)?.let { "${if (event.allDay) "DATE" else "DATE-TIME"}:$it" }.orEmpty()
}

/**
 * Turns a parsed projection into the event to store. It keeps the target's uid, resourceId and
 * etag when a target exists, and uses empty values for a new occurrence. Source id, source name
 * and origin always come from basis.
 */
private fun originalRequestEvent(
    projected: CalendarEvent,
    target: StoredCalendarEvent?,
    basis: StoredCalendarEvent,
    answer: InvitationAnswer
): CalendarEvent {
    // Antwortstände bleiben nur erhalten, solange Sequenz und Teilnahmestatus unverändert sind.
    val revisions = if (target != null && projected.sequence == target.event.sequence) {
        // A revision survives only when the attendee's status, matched case-insensitively, is
        // equal in projected and target. A status that stays ACCEPTED keeps its revision, and one
        // that changes to DECLINED loses it.
        target.event.attendeeResponseRevisions.filterKeys { email ->
            projected.attendeeStatuses.entries.firstOrNull { it.key.equals(email, true) }?.value ==
                target.event.attendeeStatuses.entries.firstOrNull { it.key.equals(email, true) }?.value
        }
    } else {
        // A new occurrence or a changed sequence starts with no response revisions.
        emptyMap()
    }
    return projected.copy(
        uid = target?.event?.uid ?: projected.uid,
        calendarId = basis.sourceId,
        sourceName = basis.event.sourceName,
        origin = basis.event.origin,
        resourceId = target?.event?.resourceId.orEmpty(),
        etag = target?.event?.etag.orEmpty(),
        participationStatus = answer,
        attendeeResponseRevisions = revisions
    )
}

/** Übernimmt eine empfangene Anfrage für ein gespeichertes Vorkommen in dessen Originaldokument. */
suspend fun CalendarOriginalDocuments.receiveStoredOriginalRequest(
    snapshot: CalendarEventStoreSnapshot,
    target: StoredCalendarEvent,
    received: String,
    participant: String,
    answer: InvitationAnswer,
    cloudEligible: Boolean
): CalendarEventStoreSnapshot {
    // Only live, conflict-free records of local origin are accepted.
    require(!target.deleted && target.conflict == null && target.event.origin == CalendarEventOrigin.MORGA_LOCAL)
    // The passed record must be exactly the current one in the snapshot. single also throws when
    // zero or several records share the id.
    require(snapshot.records.single { it.recordId == target.recordId } == target)
    validateSnapshot(snapshot)
    val link = requireNotNull(target.original)
    val before = load(link.document)
    // The linked component must still exist in the loaded document, otherwise the link is stale
    // and the call is rejected.
    val componentIndex = before.components.indexOfFirst { it == link.component }
    require(componentIndex >= 0)
    val content = replaceCalendarOriginalRequest(before.text, link.component, received, before.reference.interpretationTimeZone)
    // finishOriginalRequest reads the projection at componentIndex from the rewritten text, so
    // this relies on the replaced component keeping its position.
    return finishOriginalRequest(
        snapshot, target, target, before, content, componentIndex, participant, answer, cloudEligible
    )
}

/** Hängt eine empfangene Anfrage als neues Vorkommen an das Originaldokument der Serie an. */
suspend fun CalendarOriginalDocuments.receiveNewOriginalRequest(
    snapshot: CalendarEventStoreSnapshot,
    master: StoredCalendarEvent,
    received: String,
    participant: String,
    answer: InvitationAnswer,
    cloudEligible: Boolean
): CalendarEventStoreSnapshot {
    // isLocalSeriesMaster must hold for the master, and the record must be live and conflict-free.
    require(!master.deleted && master.conflict == null && isLocalSeriesMaster(master.event))
    require(snapshot.records.single { it.recordId == master.recordId } == master)
    // A new record will be added, so the store must still be below its 100000-record cap.
    require(snapshot.records.size < 100000) { "Der Terminspeicher hat seine maximale Größe erreicht." }
    validateSnapshot(snapshot)
    val link = requireNotNull(master.original)
    val before = load(link.document)
    val content = appendCalendarOriginalRequest(before.text, link.component, received, before.reference.interpretationTimeZone)
    val components = inspectCalendarOriginal(content, before.reference.interpretationTimeZone)
    // The appended text must parse to exactly one extra component with all earlier ones unchanged
    // and in order, so the new occurrence is the last index.
    require(components.size == before.components.size + 1 && components.dropLast(1) == before.components)
    // Passing a null target tells the shared tail to create a new record instead of updating one.
    return finishOriginalRequest(
        snapshot, null, master, before, content, components.lastIndex, participant, answer, cloudEligible
    )
}

private suspend fun CalendarOriginalDocuments.finishOriginalRequest(
    snapshot: CalendarEventStoreSnapshot,
    target: StoredCalendarEvent?,
    basis: StoredCalendarEvent,
    before: CalendarOriginalDocument,
    text: String,
    index: Int,
    participant: String,
    answer: InvitationAnswer,
    cloudEligible: Boolean
): CalendarEventStoreSnapshot {
    // The projection is taken at the same index as the component list, so both parses must agree
    // on order.
    val projected = readCalendarFileInContext(text, before.reference.interpretationTimeZone)[index]
    // The participant must be non-blank and appear once, case-insensitively, with exactly the
    // given answer, otherwise this throws with the shown message.
    require(participant.isNotBlank() && projected.attendeeStatuses.entries.singleOrNull {
        it.key.equals(participant, true)
    }?.value == answer) { "Die empfangene Teilnahmeantwort ist nicht eindeutig enthalten." }
    val event = originalRequestEvent(projected, target, basis, answer)
    // Unchanged text plus an unchanged event means there is nothing to store, so the input
    // snapshot is returned as is.
    if (text == before.text && event == target?.event) return snapshot

    // Publishing happens only for changed text. The later published != before check relies on this
    // to decide whether other records need re-pointing.
    val published = if (text == before.text) before else publish(text, before.reference)
    val now = currentMorgaEpochMillis()
    val changedDocumentRecord = if (target == null) {
        StoredCalendarEvent(
            recordId = newCalendarRecordId(),
            sourceId = basis.sourceId,
            event = event,
            dirty = cloudEligible,
            modifiedAtEpochMillis = now,
            original = CalendarOriginalLink(published.reference, published.components[index])
        )
    } else {
        // dirty never goes from true back to false here, and every update bumps localVersion by
        // one.
        target.copy(
            event = event,
            dirty = target.dirty || cloudEligible,
            modifiedAtEpochMillis = now,
            localVersion = target.localVersion + 1L,
            original = CalendarOriginalLink(published.reference, published.components[index])
        )
    }

    // Apart from the changed record, live records of the same source that link to the old document
    // are re-pointed to the published reference when publishing happened. Their component link
    // stays as it was, and they are marked dirty and versioned.
    val grown = snapshot.records.map { record ->
        if (record.recordId == changedDocumentRecord.recordId) changedDocumentRecord
        else if (!record.deleted && record.sourceId == basis.sourceId &&
            record.original?.document == before.reference && published != before
        ) {
            val original = record.original
            record.copy(
                dirty = record.dirty || cloudEligible,
                modifiedAtEpochMillis = now,
                localVersion = record.localVersion + 1L,
                original = if (original == null) {
                    null
                } else {
                    original.copy(
                        document = published.reference
                    )
                }
            )
        } else {
            record
        }
    }
    // For a new occurrence, the created record is appended after the mapped list, because map
    // could not have placed it.
    val pending = retainOriginalSources(
        snapshot.copy(records = if (target == null) grown + changedDocumentRecord else grown),
        snapshot
    )
    validateSnapshot(pending)
    return pending
}

/** Ersetzt die Originalserie durch die empfangene Anfrage und gleicht alle gespeicherten Vorkommen ab. */
suspend fun CalendarOriginalDocuments.receiveOriginalSeriesRequest(
    snapshot: CalendarEventStoreSnapshot,
    master: StoredCalendarEvent,
    received: String,
    participant: String,
    answer: InvitationAnswer,
    cloudEligible: Boolean
): CalendarEventStoreSnapshot {
    // The master must have no recurrence id, so it is the base event of the series.
    require(!master.deleted && master.conflict == null && master.event.recurrenceId.isNullOrBlank())
    require(snapshot.records.single { it.recordId == master.recordId } == master)
    validateSnapshot(snapshot)
    val link = requireNotNull(master.original)
    val before = load(link.document)
    // The family is every live record of the same source whose base uid equals the linked
    // component's uid.
    val family = snapshot.records.filter {
        !it.deleted && it.sourceId == master.sourceId && calendarBaseUid(it.event) == link.component.uid
    }
    // Every family member must be conflict-free, of local origin, and linked to this exact
    // document.
    require(family.all {
        it.conflict == null && it.original?.document == before.reference &&
            it.event.origin == CalendarEventOrigin.MORGA_LOCAL
    }) { "Die Originalserie ist nicht eindeutig zugeordnet oder enthält einen Konflikt." }
    // The family's components must match exactly the set of document components carrying the
    // series uid, so no component is unlinked and no record points elsewhere.
    require(family.map { it.original!!.component }.toSet() == before.components.filter {
        it.uid == link.component.uid
    }.toSet())
    val byOccurrence = family.associateBy { requestOccurrenceKey(it.event) }
    // Two records with the same occurrence key, such as two masters both keyed "", shrink the map
    // and are rejected.
    require(byOccurrence.size == family.size)
    val content = replaceCalendarOriginalSeriesRequest(
        before.text,
        link.component,
        received,
        before.reference.interpretationTimeZone
    )
    val components = inspectCalendarOriginal(content, before.reference.interpretationTimeZone)
    val projections = readCalendarFileInContext(content, before.reference.interpretationTimeZone)
    // zip pairs components with projections by position, and only those carrying the series uid
    // are kept.
    val targets = components.zip(projections).filter { it.first.uid == link.component.uid }.map { (component, projected) ->
        val ownerAnswer = projected.attendeeStatuses.entries.singleOrNull {
            it.key.equals(participant, true)
        }?.value
        // Every occurrence of the new series must contain the participant's answer exactly once.
        require(participant.isNotBlank() && ownerAnswer == answer) {
            "Die empfangene Teilnahmeantwort ist nicht eindeutig enthalten."
        }
        val stored = byOccurrence[requestOccurrenceKey(projected)]
        if (stored == null) {
            // An occurrence without a live record may not match a deleted record of the series, so
            // an update never resurrects a deleted occurrence.
            require(snapshot.records.none {
                it.deleted && it.sourceId == master.sourceId && calendarBaseUid(it.event) == link.component.uid &&
                    requestOccurrenceKey(it.event) == requestOccurrenceKey(projected)
            }) { "Ein gelöschtes Serienvorkommen darf nicht durch ein Update wiederhergestellt werden." }
        }
        OriginalRequestTarget(component, originalRequestEvent(projected, stored, master, answer), stored)
    }
    val keepIds = targets.mapNotNullTo(mutableSetOf()) { it.stored?.recordId }
    // Family records whose occurrence no longer appears in the new series will be marked deleted.
    val removedIds = family.filter { it.recordId !in keepIds }.mapTo(HashSet()) { it.recordId }
    // The cap check counts only the records that will be added.
    require(snapshot.records.size + targets.count { it.stored == null } <= 100000) {
        "Der Terminspeicher hat seine maximale Größe erreicht."
    }
    // The call is a no-op only when the text is equal, nothing is removed, and every occurrence
    // already has a record with an equal event and component.
    if (content == before.text && removedIds.isEmpty() && targets.all { target ->
            target.stored != null && target.stored.event == target.event &&
                target.stored.original?.component == target.component
        }) {
        return snapshot
    }
    val published = if (content == before.text) before else publish(content, before.reference)
    val now = currentMorgaEpochMillis()
    val targetsById = targets.filter { it.stored != null }.associateBy { it.stored!!.recordId }
    // The when order matters: removal wins, then updates of matched occurrences, then re-pointing
    // of other records on the old document.
    val mapped = snapshot.records.map { record ->
        when {
            record.recordId in removedIds -> record.copy(
                dirty = record.dirty || cloudEligible,
                deleted = true,
                modifiedAtEpochMillis = now,
                localVersion = record.localVersion + 1L
            )
            record.recordId in keepIds -> targetsById.getValue(record.recordId).let { target ->
                record.copy(
                    event = target.event,
                    dirty = record.dirty || cloudEligible,
                    modifiedAtEpochMillis = now,
                    localVersion = record.localVersion + 1L,
                    original = CalendarOriginalLink(published.reference, target.component)
                )
            }
            !record.deleted && record.sourceId == master.sourceId && record.original?.document == before.reference &&
                published != before -> {
                val original = record.original
                record.copy(
                    dirty = record.dirty || cloudEligible,
                    modifiedAtEpochMillis = now,
                    localVersion = record.localVersion + 1L,
                    original = if (original == null) {
                        null
                    } else {
                        original.copy(
                            document = published.reference
                        )
                    }
                )
            }
            else -> record
        }
    }
    // Occurrences without a stored record become new dirty-per-cloudEligible records linked to the
    // published document.
    val added = targets.filter { it.stored == null }.map { target ->
        StoredCalendarEvent(
            recordId = newCalendarRecordId(),
            sourceId = master.sourceId,
            event = target.event,
            dirty = cloudEligible,
            modifiedAtEpochMillis = now,
            original = CalendarOriginalLink(published.reference, target.component)
        )
    }
    // The result is validated before it is returned, so an inconsistent merge throws instead of
    // being stored.
    val pending = retainOriginalSources(snapshot.copy(records = mapped + added), snapshot)
    validateSnapshot(pending)
    return pending
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("receiveNewOriginalRequestOf")
suspend fun receiveNewOriginalRequest(originals: CalendarOriginalDocuments, snapshot: CalendarEventStoreSnapshot, master: StoredCalendarEvent, received: String, participant: String, answer: InvitationAnswer, cloudEligible: Boolean): CalendarEventStoreSnapshot =
    originals.receiveNewOriginalRequest(snapshot, master, received, participant, answer, cloudEligible)

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("receiveOriginalSeriesRequestOf")
suspend fun receiveOriginalSeriesRequest(originals: CalendarOriginalDocuments, snapshot: CalendarEventStoreSnapshot, master: StoredCalendarEvent, received: String, participant: String, answer: InvitationAnswer, cloudEligible: Boolean): CalendarEventStoreSnapshot =
    originals.receiveOriginalSeriesRequest(snapshot, master, received, participant, answer, cloudEligible)

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("receiveStoredOriginalRequestOf")
suspend fun receiveStoredOriginalRequest(originals: CalendarOriginalDocuments, snapshot: CalendarEventStoreSnapshot, target: StoredCalendarEvent, received: String, participant: String, answer: InvitationAnswer, cloudEligible: Boolean): CalendarEventStoreSnapshot =
    originals.receiveStoredOriginalRequest(snapshot, target, received, participant, answer, cloudEligible)
