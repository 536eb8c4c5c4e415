/*
 * Resolves one pending original-source conflict by first checking the conflict's remote view
 * against every revision and format minimum the snapshot has recorded, then building a new
 * snapshot from it. That new snapshot rewrites the affected event records, calendar definitions
 * and tombstones, source bindings and observed cloud formats. Every check runs before any rewrite,
 * and all changes go into copies, so a failed check throws and leaves the receiver as it was.
 * baselineRevision supplies the newest revision each record is known to have, and nextVersion
 * bumps every local version that is touched.
 */
package de.teltedex.caldavmail.domain

/**
 * Resolves [conflict] for all affected events and calendar sources at once, keeping either the
 * remote state ([useRemote]) or the local state, after checking that the remote view is still current.
 */
fun CalendarEventStoreSnapshot.resolveOriginalSourceCohort(
    conflict: CalendarOriginalSourceConflict,
    useRemote: Boolean,
    now: Long,
): CalendarEventStoreSnapshot {
    // The conflict must still be pending here; it is removed from the result below, so resolving
    // the same conflict twice fails.
    require(conflict in originalSourceConflicts)
    val view = conflict.view()
    val resolutionScopes = view.scopes
    CalendarRemoteRevisionGuard(this).view(view)
    val affectedIds = view.affectedLocalRecordIds(records)
    view.requireSourceMemberCoverage(this)
    val remote = view.records.associateBy { it.recordId }
    val remoteDeletions = conflict.deletions.associate { it.id to it.revision }
    val local = records.associateBy { it.recordId }
    // associateBy keeps only the last row per recordId, so this rejects a snapshot holding
    // duplicate record ids.
    require(local.size == records.size)
    // getValue below throws if a source revision has no matching source or deletion entry in the
    // view.
    val sourceFormats = view.sources.associate { it.calendar.id to it.formatVersion }
        .plus(view.deletedSources.associate { it.id to it.formatVersion })
    view.sourceRevisions.forEach { (sourceId, revision) ->
        val localSource = (calendars + calendarTombstones).singleOrNull { it.id == sourceId }
        // With no recorded minimum the format floor is 1; for example, a local revision of 5 and
        // an observed cloud revision of 7 require a remote revision of at least 7.
        val satisfied = (cloudSourceFormats[sourceId]?.minimumVersion ?: 1).let { minimumFormat ->
            minimumFormat <= sourceFormats.getValue(sourceId) &&
                revision >= maxOf(localSource?.revision ?: 0L, cloudSourceFormats[sourceId]?.revision ?: 0L)
        }
        if (!satisfied) throw IllegalArgumentException("Die entfernte Kalenderquelle ist nicht mehr aktuell.")
    }
    (remote.keys + remoteDeletions.keys).forEach { eventId ->
        val row = local[eventId]
        // A local event from a source outside the resolution scopes would be rewritten without its
        // old source being part of the decision.
        require(row == null || row.sourceId in resolutionScopes) {
            "Die Konfliktentscheidung muss auch die bisherige Kalenderquelle umfassen."
        }
        val baseline = baselineRevision(row)
        // Ids come from the remote records or the deletions, so the deletion lookup is reached
        // only for ids that are present there.
        val current = remote[eventId]?.remoteRevision ?: remoteDeletions.getValue(eventId)
        // For example, with remoteRevision 3, a conflict revision of 4 and an observed cloud
        // revision of 2, the baseline is 4 and the view must carry at least 4; record formats
        // above 2 are refused.
        val formatSatisfied = current >= maxOf(baseline, cloudRecordFormats[eventId]?.revision ?: 0L) &&
            (cloudRecordFormats[eventId]?.minimumVersion ?: 1) <= 2
        if (!formatSatisfied) throw IllegalArgumentException("Die entfernte Terminfassung ist nicht mehr aktuell.")
    }
    records.filter { it.recordId in affectedIds }.forEach { row ->
        require(row.minimumCloudFormat() <= 2)
        // Rejects a row whose known baseline (for example, a conflict revision of 6) is ahead of
        // its stored remoteRevision of 5 when the view neither carries nor deletes it.
        require(
            !(baselineRevision(row) > row.remoteRevision &&
                row.recordId !in remote && row.recordId !in remoteDeletions)
        ) {
            "Ein neuerer entfernter Terminkonflikt fehlt in der Quellenentscheidung."
        }
        // A live row that has ever had a remote revision must appear in the view, either as a
        // record or as a deletion.
        val premature = !row.deleted && baselineRevision(row) > 0L &&
            row.recordId !in remote && row.recordId !in remoteDeletions
        require(!premature) {
            "Der entfernte L\u00f6schstand eines bisherigen Termins fehlt."
        }
    }

    val resolved = records.map { row ->
        if (row.recordId !in affectedIds) return@map row
        // Prefers the view's record revision, then its deletion revision, and otherwise keeps the
        // stored one.
        val restoredRevision = remote[row.recordId]?.remoteRevision
            ?: remoteDeletions[row.recordId]
            ?: row.remoteRevision
        val localVersion = row.localVersion.nextVersion()
        // Taking the remote side replaces the whole row with the remote record; only the new local
        // version and the timestamp come from here.
        if (useRemote && row.recordId in remote) {
            remote.getValue(row.recordId).copy(modifiedAtEpochMillis = now, localVersion = localVersion)
        } else {
            row.copy(
                remoteRevision = restoredRevision,
                dirty = !useRemote && (!row.deleted || row.recordId in remote || row.dirty),
                deleted = useRemote || row.deleted,
                localVersion = localVersion,
                modifiedAtEpochMillis = now,
                conflict = null,
            )
        }
    } + view.records.filterNot { it.recordId in local }.map {
        // Remote-only records enter clean and live when remote is taken, and as dirty deletions
        // when local is kept, so the local absence gets pushed.
        it.copy(dirty = !useRemote, deleted = !useRemote, modifiedAtEpochMillis = now)
    }

    var updated = copy(
        records = resolved,
        originalSourceConflicts = originalSourceConflicts - conflict,
    )
    val resolvedCalendars = mutableListOf<MorgaCalendarDefinition>()
    val resolvedTombstones = mutableListOf<MorgaCalendarDefinition>()
    view.sources.forEach { remoteSource ->
        val existing = calendars.singleOrNull { it.id == remoteSource.calendar.id }
        val tombstone = calendarTombstones.singleOrNull { it.id == remoteSource.calendar.id }
        // An existing version of 3 becomes 4; a source with no local definition or tombstone
        // starts at 1.
        val localVersion = (existing ?: tombstone)?.version?.nextVersion() ?: 1L
        if (useRemote) {
            resolvedCalendars += remoteSource.calendar.copy(version = localVersion, dirty = false)
        } else if (existing != null) {
            resolvedCalendars += existing.copy(
                revision = remoteSource.calendar.revision,
                version = localVersion,
                dirty = true,
            )
        } else {
            // Without a local definition the source may only be kept when nothing local still refers to it.
            require(
                resolved.none { !it.deleted && it.sourceId == remoteSource.calendar.sourceId } &&
                    originalSources.none { it.sourceId == remoteSource.calendar.sourceId }
            ) {
                "Die lokale Quelle ben\u00f6tigt vor der Entscheidung eine eindeutige Kalenderdefinition."
            }
            // Keeping local without a local definition leaves a dirty tombstone that carries the
            // remote revision.
            resolvedTombstones += (tombstone ?: remoteSource.calendar).copy(
                revision = remoteSource.calendar.revision,
                version = localVersion,
                dirty = true,
            )
        }
        updated = updated.observeCloudSourceFormat(
            remoteSource.calendar.id,
            remoteSource.formatVersion,
            remoteSource.calendar.revision,
        )
    }
    view.deletedSources.forEach { deletion ->
        val existing = calendars.singleOrNull { it.id == deletion.id }
        val tombstone = calendarTombstones.singleOrNull { it.id == deletion.id }
        val localVersion = (existing ?: tombstone)?.version?.nextVersion() ?: 1L
        if (!useRemote && existing != null) {
            resolvedCalendars += existing.copy(
                revision = deletion.revision,
                version = localVersion,
                dirty = true,
            )
        } else {
            // Taking the remote deletion, or having no live definition, yields a clean tombstone,
            // built fresh when nothing local exists.
            resolvedTombstones += (existing ?: tombstone ?: MorgaCalendarDefinition(deletion.id, "MOrga")).copy(
                revision = deletion.revision,
                version = localVersion,
                dirty = false,
            )
        }
        updated = updated.observeCloudSourceFormat(deletion.id, deletion.formatVersion, deletion.revision)
    }
    // Remote bindings come from each source's groups; local bindings are limited to the resolution
    // scopes.
    val resolvedBindings = if (useRemote) {
        view.sources.flatMap { source ->
            source.groups.map { CalendarOriginalSource(source.calendar.sourceId, it.reference.document) }
        }
    } else {
        retainOriginalSources(this).originalSources.filter { it.sourceId in resolutionScopes }
    }
    // Filters the receiver's lists, not updated, and drops every definition whose id is in the
    // conflict before adding the ones built above.
    updated = updated.copy(
        calendars = calendars.filterNot { it.id in conflict.sourceIds } + resolvedCalendars,
        calendarTombstones = calendarTombstones.filterNot { it.id in conflict.sourceIds } + resolvedTombstones,
    )
    // Only sources at format 2 are made authoritative; for example, formats {a: 1, b: 2} give the
    // mapped id of b alone.
    val authoritativeScopes = sourceFormats.filterValues { it == 2 }.keys.map { morgaCalendarSourceId(it) }.toSet()
    if (authoritativeScopes.isNotEmpty()) {
        updated = updated.withAuthoritativeOriginalSources(
            authoritativeScopes,
            resolvedBindings.filter { it.sourceId in authoritativeScopes },
        )
    }

    // A remote record without an original is recorded as format 1, and one with an original as
    // format 2.
    view.records.forEach { remoteRow ->
        updated = updated.observeCloudFormat(
            remoteRow.recordId,
            if (remoteRow.original == null) 1 else 2,
            remoteRow.remoteRevision,
        )
    }
    conflict.deletions.forEach { deletion ->
        updated = updated.observeCloudFormat(deletion.id, deletion.formatVersion, deletion.revision)
    }
    // Runs on the finished snapshot, after every definition and tombstone has been replaced.
    updated.validateCalendarTombstones()
    return updated
}

/**
 * Takes the highest of the stored, conflict and observed cloud revisions; for example, 3, 5 and 4
 * give 5, and a null row gives 0.
 */
private fun CalendarEventStoreSnapshot.baselineRevision(row: StoredCalendarEvent?): Long =
    maxOf(
        row?.remoteRevision ?: 0L,
        row?.conflict?.revision ?: 0L,
        row?.let { cloudRecordFormats[it.recordId]?.revision } ?: 0L,
    )

/**
 * Versions start at 1, so a zero or negative version is rejected, and Long.MAX_VALUE is excluded
 * so that adding 1 cannot overflow.
 */
private fun Long.nextVersion(): Long {
    require(this in 1 until Long.MAX_VALUE)
    return this + 1
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("resolveOriginalSourceCohortOf")
fun resolveOriginalSourceCohort(snapshot: CalendarEventStoreSnapshot, conflict: CalendarOriginalSourceConflict, useRemote: Boolean, now: Long): CalendarEventStoreSnapshot =
    snapshot.resolveOriginalSourceCohort(conflict, useRemote, now)
