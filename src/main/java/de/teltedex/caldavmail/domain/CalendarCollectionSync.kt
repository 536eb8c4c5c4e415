/*
 * Converts calendar definitions and events between the local event store snapshot and a generic
 * cloud collection of records. Uploads start in calendarCollectionSnapshot, which turns each
 * calendar, tombstone and event into a CollectionRecord carrying its revision, local version,
 * dirty flag, eligibility and minimum format. After the server accepts a record, the acknowledge
 * functions fold its revision back in. Incoming records pass through the receive functions, which
 * skip stale revisions, refuse format downgrades, and either replace local state or park the
 * remote copy as a conflict for resolveCalendarConflict.
 */
package de.teltedex.caldavmail.domain

const val CALENDAR_EVENT_RECORD_TYPE = "calendar.event"
const val CALENDAR_SOURCE_RECORD_TYPE = "calendar.source"
const val DEFAULT_MORGA_CALENDAR_RECORD_ID = "00000000-0000-4000-8000-000000000000"
const val DEFAULT_MORGA_CALENDAR_NAME = "MOrga"
private const val MORGA_CALENDAR_ID_PREFIX = "@morga.local\u001fmorga://calendar/"

/**
 * The default record ID maps to defaultCalendarFileSourceId; any other ID, for example "abc",
 * becomes MORGA_CALENDAR_ID_PREFIX followed by "abc".
 */
fun morgaCalendarSourceId(id: String): String {
    return if (id == DEFAULT_MORGA_CALENDAR_RECORD_ID) defaultCalendarFileSourceId
    else "$MORGA_CALENDAR_ID_PREFIX$id"
}

/**
 * Reverses morgaCalendarSourceId; returns null for sources without the prefix and for a prefix
 * with a blank remainder.
 */
fun morgaCalendarRecordId(sourceId: String): String? {
    return when {
        sourceId == defaultCalendarFileSourceId -> DEFAULT_MORGA_CALENDAR_RECORD_ID
        sourceId.startsWith(MORGA_CALENDAR_ID_PREFIX) -> sourceId.removePrefix(MORGA_CALENDAR_ID_PREFIX).ifBlank { null }
        else -> null
    }
}

// MOrga-local calendars are visible unless an explicit ":hidden" marker is selected.
fun morgaCalendarIsVisible(id: String, selected: Collection<String>): Boolean {
    // Other sources are visible only when their own ID is selected, so the two kinds of source
    // keep opposite markers in the same selection.
    return if (isMorgaLocalCalendarSource(id)) "$id:hidden" !in selected else id in selected
}

/**
 * Returns a selection with at most one new marker for id: the plain ID when visible, the ":hidden"
 * marker for a hidden MOrga-local source, and nothing for any other hidden source.
 */
fun updateMorgaCalendarVisibility(
    selected: List<String>,
    id: String,
    visible: Boolean,
): List<String> {
    // Removes an earlier marker of either form first; e.g. selected ["a", "b:hidden"] with id "b"
    // and visible true gives ["a", "b"].
    val cleaned = selected - id - "$id:hidden"
    val marker = when {
        visible -> id
        isMorgaLocalCalendarSource(id) -> "$id:hidden"
        else -> null
    }
    return cleaned + listOfNotNull(marker)
}

/**
 * Applies the server's revision after an event upload; keepDirty keeps the record queued for
 * another upload.
 */
fun acknowledgeCalendarCloudEvent(
    current: CalendarEventStoreSnapshot,
    sent: CollectionRecord,
    revision: Long,
    keepDirty: Boolean = false,
): CalendarEventStoreSnapshot {
    val previous = current.records.firstOrNull { it.recordId == sent.id }
    // The format and revision passed on never drop below what the record already knew; e.g. with
    // remoteRevision 5, a conflict at 7 and revision 6, observeCloudFormat receives 7.
    val acknowledged = observeCloudFormat(
        current,
        sent.id,
        sent.minimumFormatVersion.coerceAtLeast(previous?.minimumCloudFormat() ?: 1),
        revision.coerceAtLeast(maxOf(previous?.remoteRevision ?: 0L, previous?.conflict?.revision ?: 0L)),
    )
    return acknowledged.copy(
        records = acknowledged.records.map { record ->
            if (record.recordId == sent.id && revision >= record.remoteRevision) {
                record.copy(
                    remoteRevision = revision,
                    dirty = keepDirty || record.localVersion != sent.version || record.conflict != null,
                )
            } else record
        },
    )
}

/**
 * Same acknowledgement for calendar definitions; tombstones are searched too, so a deleted
 * calendar is acknowledged as well.
 */
fun acknowledgeCalendarCloudSource(
    current: CalendarEventStoreSnapshot,
    sent: CollectionRecord,
    revision: Long,
    keepDirty: Boolean = false,
): CalendarEventStoreSnapshot {
    val previous = (current.calendars + current.calendarTombstones).firstOrNull { it.id == sent.id }
    val acknowledged = observeCloudSourceFormat(
        current,
        sent.id,
        sent.minimumFormatVersion.coerceAtLeast(previous?.let { minimumCloudSourceFormat(current, it) } ?: 1),
        revision.coerceAtLeast(previous?.revision ?: 0L),
    )
    return acknowledged.copy(
        calendars = acknowledged.calendars.map { it.acknowledge(sent, revision, keepDirty) },
        calendarTombstones = acknowledged.calendarTombstones.map { it.acknowledge(sent, revision, keepDirty) },
    )
}

/**
 * Skips other IDs and older revisions; stays dirty when the definition was edited after sent was
 * built.
 */
private fun MorgaCalendarDefinition.acknowledge(
    sent: CollectionRecord,
    revision: Long,
    keepDirty: Boolean,
): MorgaCalendarDefinition {
    return if (id != sent.id || revision < this.revision) this
    else copy(revision = revision, dirty = keepDirty || version != sent.version)
}

/**
 * Merges one remote event; the result replaces the local record, turns it into a conflict, or only
 * records the observed format.
 */
fun receiveCalendarCloudEvent(
    snapshot: CalendarEventStoreSnapshot,
    id: String,
    remote: CollectionRemote,
): CalendarEventStoreSnapshot {
    // Only formats 1 and 2 with non-negative revisions are accepted; anything else throws.
    require(remote.formatVersion in 1..2 && remote.revision >= 0L) {
        "Nicht unterstütztes Kalender-Cloudformat."
    }
    val previous = snapshot.records.firstOrNull { it.recordId == id }
    val stored = snapshot.cloudRecordFormats[id]
    // -1 stands for an absent value, so a first remote revision of 0 still counts as new.
    val highestRevision = maxOf(previous?.remoteRevision ?: -1L, previous?.conflict?.revision ?: -1L, stored?.revision ?: -1L)
    // A stale or repeated revision changes no event data, but a format above 1 is still recorded
    // against the highest known revision.
    if (remote.revision <= highestRevision) {
        return if (remote.formatVersion > 1) {
            observeCloudFormat(snapshot, id, remote.formatVersion, highestRevision)
        } else snapshot
    }
    val existingMinimum = maxOf(previous?.minimumCloudFormat() ?: 1, stored?.minimumVersion ?: 1)
    // Throws when the remote format is below what the record or the stored format entry already
    // required.
    require(remote.formatVersion >= existingMinimum) { "Das Kalenderformat darf nicht auf eine ältere Version zurückgesetzt werden." }
    val observed = observeCloudFormat(snapshot, id, remote.formatVersion, remote.revision)
    // Deleting an event that was never stored only records its format.
    if (previous == null && remote.deleted) return observed

    val incoming = if (remote.deleted) null else CalendarEventStoreCodec.decodeRecord(
        remote.payload,
        remote.revision,
        false,
    ).also {
        require(it.recordId == id) { "Termin-ID und Cloud-Datensatz passen nicht zusammen." }
    }
    // Format 2 must carry an original and format 1 must not; a mismatch throws.
    require(incoming == null || ((incoming.original != null) == (remote.formatVersion == 2))) {
        "Kalenderoriginal und Cloudformat stimmen nicht überein."
    }

    // When a dirty local record already equals the remote, the remote is taken without raising a
    // conflict.
    val equivalentRemoteState = previous != null && previous.deleted == remote.deleted &&
        if (remote.deleted) true else {
            previous.sourceId == incoming!!.sourceId &&
                previous.event == incoming.event &&
                previous.original == incoming.original
        }
    // Branch order matters: a dirty, differing local record keeps its data and parks remote as its
    // conflict. The deletion and replacement branches raise localVersion, so an acknowledgement
    // for the older version leaves the record dirty.
    val next = when {
        previous == null -> requireNotNull(incoming)
        previous.dirty && !equivalentRemoteState -> previous.copy(conflict = remote)
        remote.deleted -> previous.copy(
            remoteRevision = remote.revision,
            dirty = false,
            deleted = true,
            localVersion = previous.localVersion + 1L,
            conflict = null,
        )
        else -> incoming!!.copy(localVersion = previous.localVersion + 1L)
    }
    return observed.copy(
        records = observed.records.filterNot { it.recordId == id } + next,
    )
}

/**
 * Merges one remote calendar definition; only format 1 is accepted.
 */
fun receiveCalendarCloudDefinition(
    snapshot: CalendarEventStoreSnapshot,
    id: String,
    remote: CollectionRemote,
): CalendarEventStoreSnapshot {
    require(remote.formatVersion == 1) { "Nicht unterstütztes Kalenderquellformat." }
    val previous = snapshot.calendars.firstOrNull { it.id == id }
    val deleted = snapshot.calendarTombstones.firstOrNull { it.id == id }
    val stored = snapshot.cloudSourceFormats[id]
    val highestRevision = maxOf(previous?.revision ?: -1L, deleted?.revision ?: -1L, stored?.revision ?: -1L)
    if (remote.revision <= highestRevision) return snapshot
    // A tombstone yields null here, so with the check below a tombstoned ID or a stored minimum
    // above 1 throws rather than being overwritten.
    val existingMinimum = if (deleted != null) null else previous?.let { minimumCloudSourceFormat(snapshot, it) } ?: stored?.minimumVersion ?: 1
    require(deleted == null && existingMinimum == 1) {
        "Das Kalenderquellenformat darf nicht auf eine ältere Version zurückgesetzt werden."
    }

    val incoming = if (!remote.deleted) MorgaCalendarDefinition.decode(id, remote.payload, remote.revision) else null
    val next = when {
        previous == null -> incoming
        // A remote deletion removes the local calendar.
        incoming == null -> null
        // An untouched default calendar (revision 0, default name, version 1) takes the remote
        // definition even while dirty.
        previous.id == DEFAULT_MORGA_CALENDAR_RECORD_ID &&
            previous.revision == 0L &&
            previous.name == DEFAULT_MORGA_CALENDAR_NAME &&
            previous.version == 1L -> incoming.copy(version = previous.version + 1L)
        // A dirty local rename that differs from remote keeps the local name but takes the remote
        // revision, so it is still uploaded.
        previous.dirty && incoming.name != previous.name -> previous.copy(revision = remote.revision)
        else -> incoming.copy(version = previous.version + 1L)
    }
    // Deleting an unknown calendar returns the snapshot unchanged.
    if (next == null && previous == null) return snapshot
    return snapshot.copy(
        calendars = snapshot.calendars.filterNot { it.id == id } + listOfNotNull(next),
    )
}

/**
 * Settles a parked conflict: useRemote adopts the remote payload or deletion; otherwise local data
 * stays and is marked dirty for upload against the remote revision.
 */
fun resolveCalendarConflict(
    snapshot: CalendarEventStoreSnapshot,
    local: StoredCalendarEvent,
    useRemote: Boolean,
): CalendarEventStoreSnapshot {
    // Throws when local carries no conflict.
    val remote = requireNotNull(local.conflict)
    val resolved = when {
        useRemote && !remote.deleted -> {
            // The remote payload must decode to the same record ID, otherwise this throws.
            CalendarEventStoreCodec.decodeRecord(remote.payload, remote.revision, false).also {
                require(it.recordId == local.recordId)
            }
        }
        else -> local.copy(remoteRevision = remote.revision, deleted = if (useRemote) remote.deleted else local.deleted)
    }.copy(
        dirty = !useRemote,
        localVersion = local.localVersion + 1L,
        conflict = null,
    )
    // Matches by recordId, so local may be an older copy of the stored record.
    return snapshot.copy(
        records = snapshot.records.map { if (it.recordId == local.recordId) resolved else it },
    )
}

/**
 * Builds the upload view: calendars and tombstones first, then every event, each with eligibility
 * and minimum format.
 */
fun calendarCollectionSnapshot(
    snapshot: CalendarEventStoreSnapshot,
    syncedDeviceSources: Set<String>?,
): CollectionSnapshot {
    // Calendars whose source has originals or an authoritative scope need format 2.
    val originalSourceScopes = snapshot.originalSources.map { it.sourceId }.toSet() + snapshot.authoritativeOriginalSourceScopes
    // Calendars and events touched by an unresolved original-source conflict are marked not
    // cloud-eligible.
    val conflictSourceScopes = snapshot.originalSourceConflicts.flatMap { it.view().scopes }.toSet()
    val conflictRecordIds = snapshot.originalSourceConflicts
        .flatMap { affectedLocalRecordIds(it.view(), snapshot.records) }
        .toSet()
    val deletedSourceIds = snapshot.calendarTombstones.map { it.id }.toSet()
    // A tombstone with no stored format entry gets minimumFormatVersion max(1, 2) = 2.
    val calendarCollectionRecords = (snapshot.calendars + snapshot.calendarTombstones).map { calendar ->
        CollectionRecord(
            CALENDAR_SOURCE_RECORD_TYPE,
            calendar.id,
            calendar.encode(),
            calendar.revision,
            calendar.version,
            calendar.dirty,
            calendar.id in deletedSourceIds,
            calendar.sourceId !in conflictSourceScopes,
            minimumFormatVersion = maxOf(
                snapshot.cloudSourceFormats[calendar.id]?.minimumVersion ?: 1,
                if (calendar.sourceId in originalSourceScopes || calendar.id in deletedSourceIds) 2 else 1,
            ),
        )
    }
    return CollectionSnapshot(
        snapshot.syncRevision,
        calendarCollectionRecords +
            snapshot.records.map { record ->
                val cloudEligible = record.recordId !in conflictRecordIds && when (record.event.origin) {
                    CalendarEventOrigin.DEVICE_LOCAL ->
                        syncedDeviceSources == null || record.sourceId in syncedDeviceSources
                    CalendarEventOrigin.MORGA_LOCAL -> true
                    CalendarEventOrigin.CALDAV -> false
                }
                CollectionRecord(
                    CALENDAR_EVENT_RECORD_TYPE,
                    record.recordId,
                    CalendarEventStoreCodec.encodeRecord(record),
                    record.remoteRevision,
                    record.localVersion,
                    record.dirty,
                    record.deleted,
                    cloudEligible,
                    record.conflict,
                    maxOf(
                        record.minimumCloudFormat(),
                        snapshot.cloudRecordFormats[record.recordId]?.minimumVersion ?: 1,
                    ),
                )
            },
    )
}

/** The extension form the store and the cloud stream call; the same rules as above. */
@JvmName("receiveCalendarCloudEventOn")
fun CalendarEventStoreSnapshot.receiveCalendarCloudEvent(id: String, remote: CollectionRemote): CalendarEventStoreSnapshot =
    receiveCalendarCloudEvent(this, id, remote)

/**
 * The JVM names keep each extension apart from the top-level function of the same name, which
 * would otherwise have the same JVM signature.
 */
@JvmName("receiveCalendarCloudDefinitionOn")
fun CalendarEventStoreSnapshot.receiveCalendarCloudDefinition(id: String, remote: CollectionRemote): CalendarEventStoreSnapshot =
    receiveCalendarCloudDefinition(this, id, remote)

@JvmName("acknowledgeCalendarCloudSourceOn")
fun CalendarEventStoreSnapshot.acknowledgeCalendarCloudSource(sent: CollectionRecord, revision: Long, keepDirty: Boolean = false): CalendarEventStoreSnapshot =
    acknowledgeCalendarCloudSource(this, sent, revision, keepDirty)

@JvmName("acknowledgeCalendarCloudEventOn")
fun CalendarEventStoreSnapshot.acknowledgeCalendarCloudEvent(sent: CollectionRecord, revision: Long, keepDirty: Boolean = false): CalendarEventStoreSnapshot =
    acknowledgeCalendarCloudEvent(this, sent, revision, keepDirty)

/** The extension form the sync store calls; the same snapshot as above. */
@JvmName("calendarCollectionSnapshotOf")
fun CalendarEventStoreSnapshot.calendarCollectionSnapshot(syncedDeviceSources: Set<String>?): CollectionSnapshot =
    calendarCollectionSnapshot(this, syncedDeviceSources)

/**
 * For example "abc".morgaCalendarSourceId() equals morgaCalendarSourceId("abc").
 */
@JvmName("morgaCalendarSourceIdOf")
fun String.morgaCalendarSourceId(): String = morgaCalendarSourceId(this)

@JvmName("morgaCalendarRecordIdOf")
fun String.morgaCalendarRecordId(): String? = morgaCalendarRecordId(this)
