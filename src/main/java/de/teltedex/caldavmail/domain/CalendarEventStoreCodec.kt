/*
 * Turns a calendar event store snapshot into one length-prefixed string and reads it back. The
 * encoder writes the oldest store tag that can still hold every feature the snapshot uses. encode
 * works out a chain of feature flags, each implying the ones below it, writes the tag, and then
 * writes a fixed run of sections whose presence depends on those flags. decode rebuilds the same
 * chain from the tag and reads the sections in the same order, so any change to one side must be
 * mirrored in the other. encodeRecord and decodeRecord handle a single record with its own record
 * tag, and the conflict section embeds such record strings. After decoding, records with duplicate
 * ids can be renumbered, and a callback reports when that happens.
 */
package de.teltedex.caldavmail.domain

object CalendarEventStoreCodec {
    /**
     * Store tags, oldest first. decode accepts every one of them, while encode only ever emits
     * PREVIOUS_VERSION (v8) up to BUFFER_VERSION (v21). The constant names do not follow the
     * numbering: VERSION is v9 and PREVIOUS_VERSION is v8.
     */
    private const val LEGACY_VERSION = "calendar-event-store-v1"
    private const val EXTENDED_VERSION = "calendar-event-store-v2"
    private const val ALL_DAY_VERSION = "calendar-event-store-v3"
    private const val PARTICIPATION_VERSION = "calendar-event-store-v4"
    private const val PARTICIPANT_ROLES_VERSION = "calendar-event-store-v5"
    private const val ATTENDEE_VERSION = "calendar-event-store-v6"
    private const val SCHEDULING_VERSION = "calendar-event-store-v7"
    private const val PREVIOUS_VERSION = "calendar-event-store-v8"
    private const val VERSION = "calendar-event-store-v9"
    private const val SHOW_AS_VERSION = "calendar-event-store-v10"
    private const val ORIGINAL_VERSION = "calendar-event-store-v11"
    /**
     * These two are record tags rather than store tags. encodeRecord writes them, and
     * isOriginalRecord recognises only the v10 one.
     */
    private const val ORIGINAL_RECORD_VERSION = "calendar-event-record-v10"
    private const val BUFFER_RECORD_VERSION = "calendar-event-record-v11"
    private const val ORIGINAL_SOURCE_VERSION = "calendar-event-store-v12"
    private const val CLOUD_FORMAT_VERSION = "calendar-event-store-v13"
    private const val CLOUD_SOURCE_FORMAT_VERSION = "calendar-event-store-v14"
    private const val SOURCE_CONFLICT_VERSION = "calendar-event-store-v15"
    private const val AUTHORITATIVE_SOURCE_VERSION = "calendar-event-store-v16"
    private const val CALENDAR_TOMBSTONE_VERSION = "calendar-event-store-v17"
    private const val DELETED_SOURCE_CONFLICT_VERSION = "calendar-event-store-v18"
    private const val TYPED_CONFLICT_DELETION_VERSION = "calendar-event-store-v19"
    private const val MIXED_SOURCE_CONFLICT_VERSION = "calendar-event-store-v20"
    private const val BUFFER_VERSION = "calendar-event-store-v21"

    /**
     * Checks only the first framed field of raw. It is true when that field is exactly
     * ORIGINAL_RECORD_VERSION, for example "25:calendar-event-record-v10…", without decoding the
     * rest. A v11 record string returns false. A missing colon, a non-numeric prefix or a length
     * other than 25 all give false.
     */
    internal fun isOriginalRecord(raw: String): Boolean {
        val colon = raw.indexOf(':')
        if (colon < 0) return false
        val length = raw.substring(0, colon).toIntOrNull() ?: return false
        return length == ORIGINAL_RECORD_VERSION.length &&
            raw.regionMatches(colon + 1, ORIGINAL_RECORD_VERSION, 0, length)
    }

    fun encode(snapshot: CalendarEventStoreSnapshot): String {
        val out = Encoder()
        // Validation runs before any field is appended. decode runs the same validators again on
        // the sections it reads back.
        validateCalendarCloudFormats(snapshot.cloudRecordFormats)
        validateCalendarCloudFormats(snapshot.cloudSourceFormats)
        validateOriginalSourceConflicts(snapshot.originalSourceConflicts)
        validateOriginalSourceScopes(snapshot)
        validateCalendarTombstones(snapshot)
        // Each newer format implies all features of the older ones.
        val exportBuffers = snapshot.records.any { record ->
            record.event.origin == CalendarEventOrigin.CALDAV && record.event.teamTimeBuffers != null
        }
        // This covers conflict records without an original link, source payloads whose first field
        // is "calendar-source-v1", and deleted sources whose formatVersion is not 2. These are
        // exactly the cases that decode rejects for any tag older than
        // MIXED_SOURCE_CONFLICT_VERSION.
        val typedMixedSourceConflicts = exportBuffers || snapshot.originalSourceConflicts.any { conflict ->
            conflict.records.any { it.original == null } ||
                conflict.sources.any { CollectionFields.decode(it.payload).firstOrNull() == "calendar-source-v1" } ||
                conflict.deletedSources.any { it.formatVersion != 2 }
        }
        // Tags older than v19 store no formatVersion for conflict deletions, and decode then
        // assumes 2. Any other value therefore forces the typed format.
        val typedConflictDeletions = typedMixedSourceConflicts ||
            snapshot.originalSourceConflicts.any { conflict ->
                conflict.deletions.any { it.formatVersion != 2 }
            }
        val deletedSourceConflicts = typedConflictDeletions ||
            snapshot.originalSourceConflicts.any { it.deletedSources.isNotEmpty() }
        val calendarTombstones = deletedSourceConflicts ||
            snapshot.calendarTombstones.isNotEmpty()
        val authoritativeSources = calendarTombstones ||
            snapshot.authoritativeOriginalSourceScopes.isNotEmpty()
        val sourceConflicts = authoritativeSources || snapshot.originalSourceConflicts.isNotEmpty()
        val hasSourceFormats = sourceConflicts || snapshot.cloudSourceFormats.isNotEmpty()
        // Before v13 a conflict is stored as three fields, and decode reads it as format 1. A
        // record conflict with formatVersion above 1 therefore also forces the versioned layout.
        val versioned = hasSourceFormats ||
            snapshot.cloudRecordFormats.isNotEmpty() ||
            snapshot.records.any { (it.conflict?.formatVersion ?: 1) > 1 }
        val hasSources = versioned || snapshot.originalSources.isNotEmpty()
        val hasOriginal = hasSources || snapshot.records.any {
            it.original != null || it.conflict?.payload?.let(::isOriginalRecord) == true
        }
        // Older tags carry no showAs field, and decode fills in BUSY. Any other value needs at
        // least SHOW_AS_VERSION.
        val hasShowAs = hasOriginal || snapshot.records.any { it.event.showAs != CalendarShowAs.BUSY }
        // Older tags read recurrenceProperties as an empty string, so any non-empty value needs at
        // least VERSION (v9).
        val hasRecurrenceProperties = hasShowAs || snapshot.records.any { it.event.recurrenceProperties.isNotEmpty() }
        // Because the flags cascade, the first true branch is the newest tag required. Example: a
        // snapshot whose only extra is one calendar tombstone sets calendarTombstones and every
        // flag below it, but none above it, so v17 is written.
        out.value(when {
            exportBuffers -> BUFFER_VERSION
            typedMixedSourceConflicts -> MIXED_SOURCE_CONFLICT_VERSION
            typedConflictDeletions -> TYPED_CONFLICT_DELETION_VERSION
            deletedSourceConflicts -> DELETED_SOURCE_CONFLICT_VERSION
            calendarTombstones -> CALENDAR_TOMBSTONE_VERSION
            authoritativeSources -> AUTHORITATIVE_SOURCE_VERSION
            sourceConflicts -> SOURCE_CONFLICT_VERSION
            hasSourceFormats -> CLOUD_SOURCE_FORMAT_VERSION
            versioned -> CLOUD_FORMAT_VERSION
            hasSources -> ORIGINAL_SOURCE_VERSION
            hasOriginal -> ORIGINAL_VERSION
            hasShowAs -> SHOW_AS_VERSION
            hasRecurrenceProperties -> VERSION
            else -> PREVIOUS_VERSION
        })
        out.long(snapshot.syncRevision)
        // This is the first record section: identity, sync state, event fields and tag-dependent
        // extras. decode reads these in this exact order.
        out.int(snapshot.records.size)
        snapshot.records.forEach { record ->
            out.value(record.recordId)
            out.value(record.sourceId)
            out.long(record.remoteRevision)
            out.bool(record.dirty)
            out.bool(record.deleted)
            out.long(record.modifiedAtEpochMillis)
            event(out, record.event)
            // This field is written for v9 and newer. decode reads it when the tag is shownAs or
            // VERSION, and skips it for PREVIOUS_VERSION.
            if (hasRecurrenceProperties) out.value(record.event.recurrenceProperties)
            if (hasShowAs) out.value(record.event.showAs.name)
            // Once any CALDAV record has buffers, every record writes two buffer fields. Records
            // that are not CALDAV, or that have no buffers, write two empty fields, which decode
            // reads back as null.
            if (exportBuffers) {
                timeBuffers(out, record.event.takeIf {
                    it.origin == CalendarEventOrigin.CALDAV
                }?.teamTimeBuffers)
            }
            // An empty string stands for "no original link", and decode maps it back to null.
            if (hasOriginal) out.value(record.original?.encode().orEmpty())
        }
        // The metadata section is always written because encode never emits a tag older than v8.
        // decode reads this section for v8 and newer.
        out.value(snapshot.cloudUserId)
        out.bool(snapshot.coreInitialized)
        // The record count is written again, and decode requires it to equal the number of records
        // in the first section.
        out.int(snapshot.records.size)
        snapshot.records.forEach { record ->
            out.value(record.recordId)
            out.long(record.localVersion)
            // A conflict becomes a nested CollectionFields string with revision, payload and
            // deleted, plus formatVersion when versioned. A record without a conflict writes an
            // empty field.
            out.value(record.conflict?.let {
                if (versioned) {
                    // These are the same bounds that decode enforces when it reads a four-field
                    // conflict back.
                    require(it.formatVersion in 1..65535 && it.revision >= 0)
                    CollectionFields.encode(
                        it.revision.toString(),
                        it.payload,
                        it.deleted.toString(),
                        it.formatVersion.toString()
                    )
                } else CollectionFields.encode(
                    it.revision.toString(),
                    it.payload,
                    it.deleted.toString()
                )
            }.orEmpty())
        }
        // decode finds this section by checking whether input remains, not by looking at the tag.
        // From v12 on it is always written so that the sections after it stay aligned. For older
        // tags it is written only when there is catalog data.
        if (hasSources || snapshot.calendarCatalogInitialized ||
            snapshot.calendars.isNotEmpty()
        ) {
            // Definitions and their local version/dirty state are written as two lists. decode
            // joins them again by calendar id.
            out.bool(snapshot.calendarCatalogInitialized)
            out.int(snapshot.calendars.size)
            snapshot.calendars.forEach { calendar ->
                out.value(calendar.id)
                out.value(calendar.encode())
                out.long(calendar.revision)
            }
            out.int(snapshot.calendars.size)
            snapshot.calendars.forEach { calendar ->
                out.value(calendar.id)
                out.long(calendar.version)
                out.bool(calendar.dirty)
            }
        }
        if (hasSources) {
            // Each (sourceId, document id) pair must be unique. decode applies the same check on
            // read.
            require(snapshot.originalSources.distinctBy { it.sourceId to it.document.id }.size == snapshot.originalSources.size)
            out.int(snapshot.originalSources.size)
            snapshot.originalSources.forEach { source ->
                require(source.sourceId.isNotBlank())
                out.value(source.sourceId)
                out.value(source.document.encode())
            }
        }
        if (versioned) {
            out.int(snapshot.cloudRecordFormats.size)
            // Sorting by id makes the output the same whatever the iteration order of the map.
            snapshot.cloudRecordFormats.toSortedMap().forEach { (id, format) ->
                out.value(id)
                out.int(format.minimumVersion)
                out.long(format.revision)
            }
        }
        if (hasSourceFormats) {
            out.int(snapshot.cloudSourceFormats.size)
            snapshot.cloudSourceFormats.toSortedMap().forEach { (id, format) ->
                out.value(id)
                out.int(format.minimumVersion)
                out.long(format.revision)
            }
        }
        if (sourceConflicts) {
            out.int(snapshot.originalSourceConflicts.size)
            // Each conflict writes its remote revision followed by counted lists of sources,
            // records, deletions and, from v18, deleted sources.
            snapshot.originalSourceConflicts.forEach { conflict ->
                out.long(conflict.remoteRevision)
                out.int(conflict.sources.size)
                conflict.sources.forEach { source ->
                    out.value(source.id)
                    out.long(source.revision)
                    out.value(source.payload)
                }
                out.int(conflict.records.size)
                conflict.records.forEach { record ->
                    out.long(record.remoteRevision)
                    // Each conflict record goes through encodeRecord, so it carries its own record
                    // tag, independent of the store tag.
                    out.value(encodeRecord(record))
                }
                out.int(conflict.deletions.size)
                conflict.deletions.forEach { deletion ->
                    out.value(deletion.id)
                    out.long(deletion.revision)
                    // This field is written only with typed deletions. Without it, decode assigns
                    // formatVersion 2.
                    if (typedConflictDeletions) out.int(deletion.formatVersion)
                }
                if (deletedSourceConflicts) {
                    out.int(conflict.deletedSources.size)
                    conflict.deletedSources.forEach { deletion ->
                        out.value(deletion.id)
                        out.long(deletion.revision)
                        // As with deletions above, an untyped deleted source is read back with
                        // formatVersion 2.
                        if (typedMixedSourceConflicts) out.int(deletion.formatVersion)
                    }
                }
            }
        }
        if (authoritativeSources) {
            out.int(snapshot.authoritativeOriginalSourceScopes.size)
            // Scopes are sorted so the output is deterministic. decode rebuilds a set from them
            // and rejects any duplicate entry.
            snapshot.authoritativeOriginalSourceScopes.sorted().forEach(out::value)
        }
        if (calendarTombstones) {
            out.int(snapshot.calendarTombstones.size)
            snapshot.calendarTombstones.forEach { tombstone ->
                out.value(tombstone.id)
                // A tombstone is framed like a catalog calendar, with id, encoded definition and
                // revision. Its version and dirty flag follow inline instead of in a second list.
                out.value(tombstone.encode())
                out.long(tombstone.revision)
                out.long(tombstone.version)
                out.bool(tombstone.dirty)
            }
        }
        return out.finish()
    }

    /**
     * Public entry point. Records that share an id are renumbered, and onRepair runs only when at
     * least one record was renamed.
     */
    fun decode(
        raw: String,
        onRepair: () -> Unit = {}
    ): CalendarEventStoreSnapshot =
        decode(raw, repairDuplicates = true, onDuplicateRepair = onRepair)

    /**
     * Reads the snapshot exactly as stored, keeping duplicate record ids and never calling a
     * repair callback.
     */
    internal fun decodeForRetention(raw: String): CalendarEventStoreSnapshot =
        decode(raw, repairDuplicates = false, onDuplicateRepair = {})

    private fun decode(
        raw: String,
        repairDuplicates: Boolean,
        onDuplicateRepair: () -> Unit
    ): CalendarEventStoreSnapshot {
        val input = Decoder(raw)
        val version = input.value()
        // Each newer format implies all features of the older ones.
        val bufferFormat = version == BUFFER_VERSION
        val mixedSourceConflictFormat = bufferFormat || version == MIXED_SOURCE_CONFLICT_VERSION
        val typedConflictDeletionFormat = mixedSourceConflictFormat || version == TYPED_CONFLICT_DELETION_VERSION
        val deletedSourceConflictFormat = typedConflictDeletionFormat ||
            version == DELETED_SOURCE_CONFLICT_VERSION
        val calendarTombstoneFormat = deletedSourceConflictFormat || version == CALENDAR_TOMBSTONE_VERSION
        val authoritativeSourceFormat = calendarTombstoneFormat || version == AUTHORITATIVE_SOURCE_VERSION
        val sourceConflictFormat = authoritativeSourceFormat || version == SOURCE_CONFLICT_VERSION
        val sourceFormatFormat = sourceConflictFormat || version == CLOUD_SOURCE_FORMAT_VERSION
        val cloudFormatFormat = sourceFormatFormat || version == CLOUD_FORMAT_VERSION
        val sourceFormat = cloudFormatFormat || version == ORIGINAL_SOURCE_VERSION
        val original = sourceFormat || version == ORIGINAL_VERSION
        // From v11 on, a boolean field must be exactly "0" or "1". Older tags read any value other
        // than "1" as false.
        input.strictBooleans = original
        val shownAs = original || version == SHOW_AS_VERSION
        // Despite its name, this flag is true for v8 and newer and controls the metadata section.
        // The per-event recurrenceProperties field is controlled separately by shownAs or VERSION.
        val recurrenceProperties = shownAs || version == VERSION || version == PREVIOUS_VERSION
        // Tags v1 to v7 are still readable but carry fewer event fields and no metadata. Any tag
        // not listed here throws UnsupportedCalendarStorageVersion.
        if (!recurrenceProperties && version !in listOf(
            SCHEDULING_VERSION,
            ATTENDEE_VERSION,
            PARTICIPANT_ROLES_VERSION,
            PARTICIPATION_VERSION,
            ALL_DAY_VERSION,
            EXTENDED_VERSION,
            LEGACY_VERSION
        )) throw UnsupportedCalendarStorageVersion()
        val snapshotRevision = input.long()
        // Every count is limited. A negative value or one above the cap fails as corrupt data
        // before any list is built.
        val count = input.count(100_000)
        val base = CalendarEventStoreSnapshot(snapshotRevision, List(count) {
            val id = input.value(); val sourceId = input.value(); val remote = input.long()
            val dirty = input.bool(); val deleted = input.bool(); val modified = input.long()
            // Each older tag switches on the event fields added up to it. Example: ALL_DAY_VERSION
            // gives extended=true and allDay=true, with every later group false. LEGACY_VERSION
            // gives all groups false.
            val item = event(input, version != LEGACY_VERSION,
                recurrenceProperties || version == SCHEDULING_VERSION ||
                    version == ATTENDEE_VERSION || version == PARTICIPANT_ROLES_VERSION ||
                    version == PARTICIPATION_VERSION || version == ALL_DAY_VERSION,
                recurrenceProperties || version == SCHEDULING_VERSION ||
                    version == ATTENDEE_VERSION || version == PARTICIPANT_ROLES_VERSION ||
                    version == PARTICIPATION_VERSION,
                recurrenceProperties || version == SCHEDULING_VERSION ||
                    version == ATTENDEE_VERSION || version == PARTICIPANT_ROLES_VERSION,
                recurrenceProperties || version == SCHEDULING_VERSION ||
                    version == ATTENDEE_VERSION,
                recurrenceProperties || version == SCHEDULING_VERSION,
                shownAs || version == VERSION,
                shownAs,
                bufferFormat)
            // The original link field exists only from v11 on. An empty value decodes as null.
            StoredCalendarEvent(id, sourceId, item, remote, dirty, deleted, modified,
                original = if (original) {
                    input.value().takeIf(String::isNotEmpty)?.let(CalendarOriginalLink::decode)
                } else null
            )
        })
        // Tags older than v8 stop after the record section and keep the base snapshot as it is.
        val withMetadata = if (!recurrenceProperties) base else {
            val cloudUserId = input.value()
            val coreInitialized = input.bool()
            val expectedMetadata = input.count(100_000)
            val metadataByRecord = List(expectedMetadata) {
                val recordId = input.value(); val localVersion = input.long()
                // A stored localVersion must be at least 1.
                require(localVersion > 0)
                val value = input.value().takeIf(String::isNotEmpty)?.let { remote ->
                    val fields = CollectionFields.decode(remote)
                    // Example for v13 or newer: the fields "5", payload, "false", "2" give
                    // CollectionRemote(5, payload, false, 2). Older tags have three fields and get
                    // format 1. toBooleanStrict rejects anything except "true" or "false".
                    val expectedFields = if (cloudFormatFormat) 4 else 3
                    require(fields.size == expectedFields)
                    val format = if (cloudFormatFormat) fields[3].toInt().also {
                        require(it in 1..65535)
                    } else 1
                    val remoteRevision = fields[0].toLong()
                    require(!cloudFormatFormat || remoteRevision >= 0)
                    CollectionRemote(remoteRevision, fields[1], fields[2].toBooleanStrict(), format)
                }
                recordId to (localVersion to value)
            }
            // The metadata list must have exactly one entry for each record.
            require(metadataByRecord.size == base.records.size)
            val metadata = metadataByRecord.toMap()
            // If all metadata ids are unique, entries are matched to records by id and order does
            // not matter, and getValue fails for a record with no entry. If toMap collapsed
            // duplicates, for example with ids [a, a, b], entries are matched by position and each
            // position must carry the same id.
            val decodedRecords = if (metadata.size == metadataByRecord.size) base.records.map { record ->
                val (localVersion, conflict) = metadata.getValue(record.recordId)
                record.copy(localVersion = localVersion, conflict = conflict)
            } else {
                base.records.zip(metadataByRecord) { record, (recordId, values) ->
                    require(record.recordId == recordId)
                    record.copy(localVersion = values.first, conflict = values.second)
                }
            }
            // The catalog section has no flag of its own. If any input remains here, it is taken
            // to start with the initialized flag.
            val hasCatalog = input.hasRemaining
            val catalogInitialized = hasCatalog && input.bool()
            // From v11 on, once the initialized flag has been read, the definitions count must
            // follow. Truncated input is rejected instead of being read as an empty catalog.
            require(!original || !hasCatalog || input.hasRemaining) {
                "Unvollständiger Kalenderkatalog."
            }
            val storedCalendars = if (input.hasRemaining) List(input.count(100_000)) {
                MorgaCalendarDefinition.decode(input.value(), input.value(), input.long())
            } else emptyList()
            require(!original || !hasCatalog || input.hasRemaining) {
                "Unvollständige Kalenderkatalog-Versionen."
            }
            // A definition without a matching version entry keeps the version and dirty values it
            // was decoded with.
            val versions = if (input.hasRemaining) List(input.count(100_000)) {
                input.value() to (input.long() to input.bool())
            }.toMap() else emptyMap()
            val calendars = storedCalendars.map { calendar ->
                versions[calendar.id]?.let { (calendarVersion, dirty) ->
                    calendar.copy(version = calendarVersion, dirty = dirty)
                } ?: calendar
            }
            base.copy(records = decodedRecords, cloudUserId = cloudUserId,
                coreInitialized = coreInitialized, calendars = calendars,
                calendarCatalogInitialized = catalogInitialized)
        }
        val withSources = if (!sourceFormat) withMetadata else {
            val sources = List(input.count(100_000)) {
                val sourceId = input.value().also { require(it.isNotBlank()) }
                CalendarOriginalSource(sourceId, CalendarOriginalReference.decode(input.value()))
            }
            // The uniqueness rule is the same as in encode.
            require(sources.distinctBy { it.sourceId to it.document.id }.size == sources.size)
            withMetadata.copy(originalSources = sources)
        }
        val withFormats = if (!cloudFormatFormat) withSources else {
            val formatEntries = List(input.count(100_000)) {
                input.value() to CalendarCloudRecordFormat(input.int(), input.long())
            }
            val formats = formatEntries.toMap()
            // A repeated id makes the map smaller than the entry list, and the snapshot is
            // rejected.
            require(formats.size == formatEntries.size)
            validateCalendarCloudFormats(formats)
            withSources.copy(cloudRecordFormats = formats)
        }
        val withSourceFormats = if (!sourceFormatFormat) withFormats else {
            val sourceFormatEntries = List(input.count(100_000)) {
                input.value() to CalendarCloudRecordFormat(input.int(), input.long())
            }
            val sourceFormats = sourceFormatEntries.toMap()
            require(sourceFormats.size == sourceFormatEntries.size)
            validateCalendarCloudFormats(sourceFormats)
            withFormats.copy(cloudSourceFormats = sourceFormats)
        }
        val snapshot = if (!sourceConflictFormat) withSourceFormats else withSourceFormats.copy(
            originalSourceConflicts = List(input.count(100_000)) {
                val remoteRevision = input.long()
                val sources = List(input.count(100_000)) {
                    CalendarOriginalConflictSource(input.value(), input.long(), input.value())
                }
                val records = List(input.count(100_000)) {
                    val revision = input.long()
                    // Conflict records are decoded as not deleted, using the remote revision
                    // stored beside each one.
                    decodeRecord(input.value(), revision, deleted = false)
                }
                val deletions = List(input.count(100_000)) {
                    CalendarOriginalConflictDeletion(
                        id = input.value(),
                        revision = input.long(),
                        formatVersion = if (typedConflictDeletionFormat) input.int() else 2
                    )
                }
                val deletedSources = if (deletedSourceConflictFormat) List(input.count(100_000)) {
                    CalendarOriginalConflictDeletion(
                        id = input.value(),
                        revision = input.long(),
                        formatVersion = if (mixedSourceConflictFormat) input.int() else 2
                    )
                } else emptyList()
                // A tag older than v20 cannot represent mixed conflicts. Any that appear under
                // such a tag are rejected, mirroring the condition in encode that forces
                // MIXED_SOURCE_CONFLICT_VERSION.
                require(mixedSourceConflictFormat ||
                    (records.all { it.original != null } &&
                        sources.none { CollectionFields.decode(it.payload).firstOrNull() == "calendar-source-v1" } &&
                        deletedSources.all { it.formatVersion == 2 })
                )
                CalendarOriginalSourceConflict(
                    remoteRevision, sources, records, deletions, deletedSources
                )
            }.also(::validateOriginalSourceConflicts)
        )
        return snapshot.let { decoded ->
            if (!authoritativeSourceFormat) decoded else {
                // Scopes are read as a list first so that duplicates can be detected before the
                // set removes them.
                val entries = List(input.count(100_000)) { input.value() }
                val scopes = entries.toSet()
                require(scopes.size == entries.size)
                decoded.copy(authoritativeOriginalSourceScopes = scopes).also {
                    validateOriginalSourceScopes(it)
                }
            }
        }.let { decoded ->
            if (!calendarTombstoneFormat) decoded else decoded.copy(
                calendarTombstones = List(input.count(100_000)) {
                    // A tombstone is read like a catalog calendar, and the version and dirty
                    // fields that follow it are then applied.
                    MorgaCalendarDefinition.decode(input.value(), input.value(), input.long())
                        .copy(version = input.long(), dirty = input.bool())
                }
            ).also { validateCalendarTombstones(it) }
        }.let { decoded ->
            require(!original || !input.hasRemaining) {
                "Nicht unterstützte zusätzliche Terminspeicherfelder."
            }
            // Repair runs only after all sections have been read and, from v11 on, after trailing
            // data has been ruled out.
            if (repairDuplicates) repairDuplicateRecordIds(decoded, onDuplicateRepair) else decoded
        }
    }

    private fun repairDuplicateRecordIds(
        snapshot: CalendarEventStoreSnapshot,
        onDuplicateRepair: () -> Unit
    ): CalendarEventStoreSnapshot {
        // The last record per id keeps it; every other record sharing that id gets a fresh one.
        val lastById = snapshot.records.associateBy { it.recordId }
        // Fast path: when no record id repeats, the snapshot is returned unchanged and the
        // callback is not called.
        if (lastById.size == snapshot.records.size) {
            return snapshot
        }
        val formats = snapshot.cloudRecordFormats.toMutableMap()
        // distinct() first collapses records that are equal in every field. An exact copy of the
        // kept record therefore disappears rather than getting a new id. Example: for [A1(x),
        // A2(x), B(y)] with A1 ≠ A2, A1 gets a fresh id, A2 keeps x, and B keeps y.
        val records = snapshot.records.distinct().map { record ->
            if (record == lastById.getValue(record.recordId)) record else {
                val recordId = newCalendarRecordId()
                /**
                 * The renamed record takes over the cloud format's minimumVersion, with revision
                 * 0, to match the reset remote revision below.
                 */
                snapshot.cloudRecordFormats[record.recordId]?.let {
                    formats[recordId] = CalendarCloudRecordFormat(it.minimumVersion, 0)
                }
                /**
                 * The new id starts with remoteRevision 0, localVersion 1 and no conflict.
                 */
                record.copy(recordId = recordId, remoteRevision = 0, localVersion = 1, conflict = null)
            }
        }
        // The callback runs once per repaired snapshot, however many records were renamed.
        onDuplicateRepair()
        validateCalendarCloudFormats(formats)
        return snapshot.copy(records = records, cloudRecordFormats = formats)
    }

    /**
     * Picks the lowest record tag that holds the record's features, starting at v7. Sync state
     * other than the remote revision is not stored; decodeRecord takes revision and deleted from
     * its caller.
     */
    fun encodeRecord(record: StoredCalendarEvent): String {
        val out = Encoder()
        val exportBuffers = record.event.origin == CalendarEventOrigin.CALDAV &&
            record.event.teamTimeBuffers != null
        val original = exportBuffers || record.original != null
        val shownAs = original || record.event.showAs != CalendarShowAs.BUSY
        out.value(when {
            exportBuffers -> BUFFER_RECORD_VERSION
            original -> ORIGINAL_RECORD_VERSION
            shownAs -> "calendar-event-record-v9"
            record.event.recurrenceProperties.isNotEmpty() -> "calendar-event-record-v8"
            else -> "calendar-event-record-v7"
        })
        out.value(record.recordId)
        out.value(record.sourceId)
        out.long(record.modifiedAtEpochMillis)
        event(out, record.event)
        // Written for v8 and newer, which matches decodeRecord reading it when format >= 8.
        if (record.event.recurrenceProperties.isNotEmpty() || shownAs)
            out.value(record.event.recurrenceProperties)
        // Written from v9 on. The two buffer fields come from v11 on, and the original link from
        // v10 on.
        if (shownAs) out.value(record.event.showAs.name)
        if (exportBuffers) timeBuffers(out, record.event.takeIf {
            it.origin == CalendarEventOrigin.CALDAV
        }?.teamTimeBuffers)
        // A v10 record always has a non-null original, so decodeRecord reads v10 links without an
        // empty check. A v11 record may carry an empty link.
        if (original) out.value(record.original?.encode().orEmpty())
        return out.finish()
    }

    fun decodeRecord(raw: String, revision: Long, deleted: Boolean): StoredCalendarEvent {
        val input = Decoder(raw)
        val version = input.value()
        // The tag number must be written in its plain form. "calendar-event-record-v07" parses to
        // 7, but rebuilding the tag gives "…v7", which does not match, so that tag is rejected.
        val format = version.removePrefix("calendar-event-record-v").toIntOrNull()?.takeIf {
            version == "calendar-event-record-v$it"
        }
        require(format != null && format in 1..11) { "Nicht unterstützte Cloud-Terminversion." }
        // Boolean fields must be exactly "0" or "1" from record v10 on.
        input.strictBooleans = format >= 10
        val recordId = input.value()
        val sourceId = input.value()
        val modified = input.long()
        return StoredCalendarEvent(
            recordId = recordId,
            sourceId = sourceId,
            event = event(input, format >= 2, format >= 3, format >= 4, format >= 5,
                format >= 6, format >= 7, format >= 8,
                format >= 9, format >= 11),
            remoteRevision = revision,
            deleted = deleted,
            modifiedAtEpochMillis = modified,
            original = when (format) {
                10 -> CalendarOriginalLink.decode(input.value())
                in 11..Int.MAX_VALUE -> input.value().takeIf(String::isNotEmpty)?.let(CalendarOriginalLink::decode)
                else -> null
            }
        ).also { require(format < 10 || !input.hasRemaining) { "Nicht unterstützte zusätzliche Cloud-Terminfelder." } }
    }

    private fun timeBuffers(out: Encoder, buffers: CalendarEventTimeBuffers?) {
        // A null value is written as an empty field.
        out.value(buffers?.beforeMinutes?.toString().orEmpty())
        out.value(buffers?.afterMinutes?.toString().orEmpty())
    }

    private fun timeBuffers(input: Decoder): CalendarEventTimeBuffers? {
        // A blank field means "not set". A non-blank value that is not numeric makes toInt throw.
        val beforeMinutes = input.value().takeIf(String::isNotBlank)?.toInt()
        val afterMinutes = input.value().takeIf(String::isNotBlank)?.toInt()
        // If both values are unset, the result equals a default CalendarEventTimeBuffers and null
        // is returned instead.
        return CalendarEventTimeBuffers(beforeMinutes, afterMinutes)
            .takeUnless { it == CalendarEventTimeBuffers() }
    }

    /**
     * The order of fields here must match the argument order of the event decoder below, field for
     * field.
     */
    private fun event(out: Encoder, event: CalendarEvent) {
        out.value(event.uid); out.value(event.calendarId); out.value(event.title)
        out.value(event.description); out.value(event.location)
        out.long(event.startEpochMillis); out.long(event.endEpochMillis)
        out.value(event.timeZoneId); out.value(event.organizer)
        out.int(event.attendees.size); event.attendees.forEach(out::value)
        out.int(event.sequence); out.value(event.recurrenceRule.orEmpty()); out.value(event.recurrenceId.orEmpty())
        out.value(event.origin.name); out.value(event.sourceName)
        out.value(event.reminderMinutes?.toString().orEmpty())
        // At most 20 attachments are written, which matches the decoder's cap of 20.
        val attachments = event.attachments.take(20)
        out.int(attachments.size)
        attachments.forEach { out.value(it.fileName); out.value(it.mimeType); out.int(it.size); out.value(it.base64Data) }
        out.value(event.resourceId); out.value(event.etag)
        out.bool(event.allDay)
        out.value(event.participationStatus?.name.orEmpty())
        out.int(event.optionalAttendees.size); event.optionalAttendees.forEach(out::value)
        out.int(event.attendeeStatuses.size); event.attendeeStatuses.forEach { (email, status) ->
            out.value(email); out.value(status.name)
        }
        out.int(event.attendeeResponseRevisions.size)
        event.attendeeResponseRevisions.forEach { (email, revision) ->
            out.value(email); out.value(revision)
        }
        // A presence flag comes before the three cancellation fields, so decode knows whether to
        // read them.
        out.bool(event.cancellation != null)
        event.cancellation?.let {
            out.int(it.sequence); out.value(it.stamp); out.value(it.comment)
        }
    }

    /**
     * This relies on Kotlin evaluating call arguments in the order they are written. Each input
     * read below therefore consumes the next field, in the same order as the encoder.
     */
    private fun event(
        input: Decoder, extended: Boolean, allDay: Boolean, participationStatus: Boolean,
        participantRoles: Boolean, attendeeStatuses: Boolean,
        scheduling: Boolean, recurrenceProperties: Boolean = false, showAs: Boolean = false,
        mutableBuffers: Boolean = false
    ): CalendarEvent = CalendarEvent(
        uid = input.value(), calendarId = input.value(), title = input.value(),
        description = input.value(), location = input.value(),
        startEpochMillis = input.long(), endEpochMillis = input.long(),
        timeZoneId = input.value(), organizer = input.value(),
        attendees = List(input.count(10_000)) { input.value() },
        sequence = input.int(), recurrenceRule = input.value().takeIf(String::isNotBlank),
        recurrenceId = input.value().takeIf(String::isNotBlank),
        origin = runCatching { CalendarEventOrigin.valueOf(input.value()) }
            .getOrDefault(CalendarEventOrigin.MORGA_LOCAL),
        sourceName = input.value(),
        reminderMinutes = if (extended) input.value().toIntOrNull() else null,
        attachments = if (extended) List(input.count(20)) {
            CalendarEventAttachment(input.value(), input.value(), input.int(), input.value())
        } else emptyList(),
        resourceId = if (extended) input.value() else "",
        etag = if (extended) input.value() else "",
        allDay = allDay && input.bool(),
        participationStatus = if (participationStatus) input.value().takeIf(String::isNotBlank)
            ?.let { runCatching { InvitationAnswer.valueOf(it) }.getOrNull() } else null,
        optionalAttendees = if (participantRoles) List(input.count(10_000)) { input.value() }.toSet() else emptySet(),
        attendeeStatuses = if (attendeeStatuses) List(input.count(10_000)) {
            // Attendees whose stored answer is not a known InvitationAnswer are dropped from the
            // map.
            input.value() to runCatching { InvitationAnswer.valueOf(input.value()) }.getOrNull()
        }.mapNotNull { (email, status) -> status?.let { email to it } }.toMap() else emptyMap(),
        attendeeResponseRevisions = if (scheduling) List(input.count(10_000)) {
            input.value() to input.value()
        }.toMap() else emptyMap(),
        cancellation = if (scheduling && input.bool()) CalendarCancellation(
            sequence = input.int(), stamp = input.value(), comment = input.value()
        ) else null,
        recurrenceProperties = if (recurrenceProperties) input.value() else "",
        showAs = if (showAs) CalendarShowAs.valueOf(input.value()) else CalendarShowAs.BUSY,
        teamTimeBuffers = if (mutableBuffers) timeBuffers(input) else null
    )

    /**
     * Frames every field as its length, a colon, then the raw text. For example, "abc" becomes
     * "3:abc" and the empty string becomes "0:".
     */
    private class Encoder {
        private val target = StringBuilder()
        // The length counts UTF-16 units, the same units the decoder uses with substring, so the
        // two always agree.
        fun value(value: String) { target.append(value.length).append(':').append(value) }
        fun int(value: Int) = value(value.toString())
        fun long(value: Long) = value(value.toString())
        // Booleans are written as "1" or "0", the only values a strict decoder accepts.
        fun bool(value: Boolean) = value(if (value) "1" else "0")
        fun finish() = target.toString()
    }

    /**
     * Reads fields in sequence from source. position always points at the start of the next length
     * prefix.
     */
    private class Decoder(private val source: String) {
        private var position = 0
        var strictBooleans = false
        val hasRemaining get() = position < source.length
        /**
         * The length is read up to the next colon, and then exactly that many characters are
         * taken. A value may therefore contain colons.
         */
        fun value(): String {
            val colon = source.indexOf(':', position); require(colon >= 0) { "Der Terminspeicher ist beschädigt." }
            val length = source.substring(position, colon).toIntOrNull()
                ?: error("Der Terminspeicher ist beschädigt.")
            // A negative length, or one that runs past the end of source, fails as corrupt data
            // before position moves.
            require(length >= 0 && colon + 1 + length <= source.length) { "Der Terminspeicher ist beschädigt." }
            position = colon + 1 + length
            return source.substring(colon + 1, position)
        }

        fun int() = value().toIntOrNull() ?: error("Der Terminspeicher ist beschädigt.")
        fun long() = value().toLongOrNull() ?: error("Der Terminspeicher ist beschädigt.")
        /**
         * In lenient mode, any value other than "1" is false.
         */
        fun bool() = value().let {
            require(!strictBooleans || it == "0" || it == "1") {
                "Ungültiges Wahrheitsfeld im Terminspeicher."
            }
            it == "1"
        }
        /**
         * A count is an int field limited to the range 0 to maximum, inclusive.
         */
        fun count(maximum: Int) = int().also { require(it in 0..maximum) { "Der Terminspeicher ist beschädigt." } }
    }
}
