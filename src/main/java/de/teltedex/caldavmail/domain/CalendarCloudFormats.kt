/*
 * Keeps, per event record and per calendar, the lowest cloud format a client must support and the
 * highest revision seen, in maps on the store snapshot. The observe functions fold one sighting
 * into a map and hand back the same snapshot when nothing rises. retainCloudFormats merges a new
 * snapshot's maps with an earlier one's, then lifts tracked revisions from both snapshots' records
 * and calendars. Version 1 is the implicit default and is never stored, and every written map is
 * validated.
 */
package de.teltedex.caldavmail.domain

internal fun StoredCalendarEvent.minimumCloudFormat(): Int {
    // An event needs format 2 when it keeps an original or its conflict payload is itself an
    // original record; otherwise it needs 1.
    val originalFormat = if (original != null || conflict?.let { CalendarEventStoreCodec.isOriginalRecord(it.payload) } == true) 2 else 1
    // The conflict's own format can raise this: no original and a conflict at format 3 gives 3.
    return maxOf(originalFormat, conflict?.formatVersion ?: 1)
}

internal fun validateCalendarCloudFormats(formats: Map<String, CalendarCloudRecordFormat>) {
    // Breaking either rule throws IllegalArgumentException: more than 100000 entries, or a key
    // that is blank or longer than 200 characters.
    require(formats.size <= 100000)
    require(formats.keys.all { it.isNotBlank() && it.length <= 200 }) { "Ungültige Kalender-Formatzuordnung." }
}

internal fun CalendarEventStoreSnapshot.observeCloudFormat(
    id: String,
    version: Int,
    revision: Long
): CalendarEventStoreSnapshot {
    require(version in 1..65535 && revision >= 0)
    // Format 1 is the default and is only tracked once a record already has an entry.
    if (version == 1 && id !in cloudRecordFormats) return this
    val old = cloudRecordFormats[id]
    // Both fields only rise, and an untracked id starts from floor 2: new (3, 7) is stored as (3,
    // 7), while old (4, 5) seen at (2, 9) becomes (4, 9).
    val merged = CalendarCloudRecordFormat(
        maxOf(version, old?.minimumVersion ?: 2),
        maxOf(revision, old?.revision ?: 0L)
    )
    if (old == merged) return this
    // The map is checked before the copy, so an invalid map throws and no snapshot is built.
    return copy(
        cloudRecordFormats = (cloudRecordFormats + (id to merged)).also(::validateCalendarCloudFormats)
    )
}

internal fun CalendarEventStoreSnapshot.retainCloudFormats(
    before: CalendarEventStoreSnapshot
): CalendarEventStoreSnapshot {
    val formats = before.cloudRecordFormats.toMutableMap()
    // Same upward merge as observeCloudFormat but without its version-1 skip; every caller here
    // passes at least 2.
    fun observe(id: String, v: Int, r: Long) {
        val old = formats[id]
        formats[id] = CalendarCloudRecordFormat(
            maxOf(v, old?.minimumVersion ?: 2),
            maxOf(r, old?.revision ?: 0L)
        )
    }
    // This snapshot's entries are merged over those of before, so an entry present in either
    // survives.
    cloudRecordFormats.forEach { (id, format) ->
        observe(id, format.minimumVersion, format.revision)
    }
    (before.records.asSequence() + records.asSequence()).forEach { event ->
        event.conflict?.takeIf { it.formatVersion > 1 }?.let {
            observe(event.recordId, it.formatVersion, it.revision)
        }
        // Runs after the conflict step, so a just-added entry also takes the larger of the remote
        // and conflict revisions; untracked records add nothing.
        formats[event.recordId]?.let {
            observe(event.recordId, it.minimumVersion, maxOf(event.remoteRevision, event.conflict?.revision ?: 0L))
        }
    }
    validateCalendarCloudFormats(formats)
    val sources = before.cloudSourceFormats.toMutableMap()
    cloudSourceFormats.forEach { (id, incoming) ->
        val current = sources[id]
        sources[id] = CalendarCloudRecordFormat(
            maxOf(incoming.minimumVersion, current?.minimumVersion ?: 2),
            maxOf(incoming.revision, current?.revision ?: 0L)
        )
    }
    (before.calendars.asSequence() + before.calendarTombstones.asSequence() + calendars.asSequence() + calendarTombstones.asSequence())
        .forEach { source ->
            val current = sources[source.id]
            // Only tracked calendars get a higher revision; their minimum version is untouched.
            if (current != null) {
                sources[source.id] = current.copy(revision = maxOf(current.revision, source.revision))
            }
        }
    validateCalendarCloudFormats(sources)
    return copy(cloudRecordFormats = formats, cloudSourceFormats = sources)
}

/**
 * An untracked calendar whose source is an authoritative original scope or has original sources
 * still needs 2.
 */
internal fun CalendarEventStoreSnapshot.minimumCloudSourceFormat(calendar: MorgaCalendarDefinition): Int =
    maxOf(
        cloudSourceFormats[calendar.id]?.minimumVersion ?: 1,
        if (calendar.sourceId in authoritativeOriginalSourceScopes ||
            originalSources.any { it.sourceId == calendar.sourceId }
        ) 2 else 1
    )

internal fun CalendarEventStoreSnapshot.observeCloudSourceFormat(
    id: String,
    version: Int,
    revision: Long
): CalendarEventStoreSnapshot {
    require(version in 1..65535 && revision >= 0)
    // Same rule as observeCloudFormat, applied to cloudSourceFormats.
    if (version == 1 && id !in cloudSourceFormats) return this
    val old = cloudSourceFormats[id]
    val merged = CalendarCloudRecordFormat(
        maxOf(version, old?.minimumVersion ?: 2),
        maxOf(revision, old?.revision ?: 0L)
    )
    if (old == merged) return this
    val formats = (cloudSourceFormats + (id to merged)).also(::validateCalendarCloudFormats)
    return copy(cloudSourceFormats = formats)
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("minimumCloudSourceFormatOf")
internal fun minimumCloudSourceFormat(snapshot: CalendarEventStoreSnapshot, calendar: MorgaCalendarDefinition): Int =
    snapshot.minimumCloudSourceFormat(calendar)

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("retainCloudFormatsOf")
internal fun retainCloudFormats(snapshot: CalendarEventStoreSnapshot, before: CalendarEventStoreSnapshot): CalendarEventStoreSnapshot =
    snapshot.retainCloudFormats(before)

/** Called as a plain function by the cloud sync; the same rule as the extension. */
@JvmName("observeCloudFormatOf")
internal fun observeCloudFormat(snapshot: CalendarEventStoreSnapshot, id: String, version: Int, revision: Long): CalendarEventStoreSnapshot =
    snapshot.observeCloudFormat(id, version, revision)

/** Called as a plain function by the cloud sync; the same rule as the extension. */
@JvmName("observeCloudSourceFormatOf")
internal fun observeCloudSourceFormat(snapshot: CalendarEventStoreSnapshot, id: String, version: Int, revision: Long): CalendarEventStoreSnapshot =
    snapshot.observeCloudSourceFormat(id, version, revision)
