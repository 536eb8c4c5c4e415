/*
 * Matches, merges and lists stored calendar events around the CalendarEventStore interface, and
 * builds one default store lazily. sameStoredOccurrence decides whether two events are the same
 * stored occurrence. findOccurrence uses it to locate an event again in a snapshot and, failing
 * that, rebuilds a recurring occurrence by expanding its local series master.
 * calendarEventUpsertIndex picks which stored record of a source an incoming event replaces,
 * trying calendarEventIdentity, then UID plus recurrence id, then a unique resource id.
 * mergeCalendarEventFromSource combines an incoming copy with the stored one by sequence number,
 * and knownSources turns a snapshot into the sorted list of calendars.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow

private val emptyCalendarStoreChanges: MutableStateFlow<Long> = MutableStateFlow(0L)

/**
 * Two events only match within the same calendar and the same recurrence id (null and null count
 * as equal); after that an equal UID is enough.
 */
infix fun CalendarEvent.sameStoredOccurrence(other: CalendarEvent): Boolean {
    if (calendarId != other.calendarId || recurrenceId != other.recurrenceId) {
        return false
    }
    // Example: two device-local, non-recurring events in one calendar with UIDs "x" and "y" but
    // the same resource id "r" still match through the fallback below.
    if (uid == other.uid) {
        return true
    }
    // Device-local, non-recurring events may get a new UID; match them by their resource id instead.
    return origin == CalendarEventOrigin.DEVICE_LOCAL &&
        other.origin == origin &&
        !resourceId.isNullOrBlank() &&
        resourceId == other.resourceId &&
        recurrenceId.isNullOrBlank() &&
        deviceCalendarOccurrenceKey(this) == null &&
        deviceCalendarOccurrenceKey(other) == null &&
        recurrenceRule.isNullOrBlank() &&
        other.recurrenceRule.isNullOrBlank()
}

/**
 * Returns the current stored form of a previously seen event, or null when neither a stored record
 * nor an expanded series occurrence matches.
 */
fun CalendarEventStoreSnapshot.findOccurrence(previous: CalendarEvent): CalendarEvent? {
    // Only live records whose source is the previous event's calendar are searched, so an event
    // moved to another calendar is not found here.
    val sourceEvents = records.asSequence()
        .filter { record -> record.sourceId == previous.calendarId && !record.deleted }
        .map { record -> record.event }
        .toList()
    // Matching runs on the result of withCalendarFileCancellations, while the series lookup below
    // uses the unfiltered sourceEvents.
    val activeEvents = withCalendarFileCancellations(sourceEvents)
    activeEvents.firstOrNull { event -> event.sameStoredOccurrence(previous) }?.let { return it }
    // Without a non-blank recurrence id there is no occurrence to rebuild, so a missing stored
    // event ends the search with null.
    val occurrenceId = previous.recurrenceId ?: return null
    if (occurrenceId.isBlank()) return null
    // Otherwise expand the local series master around the occurrence to rebuild it.
    val series = sourceEvents.firstOrNull { event ->
        event.uid == calendarBaseUid(previous) && isLocalSeriesMaster(event)
    } ?: return null
    // If the recurrence id cannot be turned into a start time, the previous event's own start
    // anchors the search window.
    val occurrenceStart = calendarRecurrenceStart(occurrenceId, series.timeZoneId)
        ?: previous.startEpochMillis
    val range = calendarOccurrenceWindow(occurrenceStart)
    // The series is expanded with an empty list as its second argument over only the window around
    // the occurrence, and the result must carry exactly the wanted recurrence id.
    return expandLocalSeries(series, emptyList(), range.first, range.last)
        .firstOrNull { event -> event.recurrenceId == occurrenceId }
}

/**
 * Kotlin's default lazy is synchronized, so the first caller builds the single store and every
 * later call gets that same instance.
 */
private val defaultCalendarEventStoreInstance: CalendarEventStore by lazy {
    EncryptedCalendarEventStore(platformSecureTextStorage())
}

fun defaultCalendarEventStore(): CalendarEventStore = defaultCalendarEventStoreInstance


/**
 * Calendar definitions come before record-derived entries, and distinctBy keeps the first entry
 * per URL, so a defined calendar's name wins over names taken from its events.
 */
fun CalendarEventStoreSnapshot.knownSources(): List<CalendarCollection> =
    (
        calendars.asSequence().map { collection ->
            CalendarCollection(collection.sourceId, collection.name)
        } +
            records.asSequence()
                .filterNot { record -> record.deleted }
                .map { record ->
                    CalendarCollection(
                        url = record.sourceId,
                        displayName = when {
                            /**
                             * For record-derived entries the first live record of each source
                             * decides the name and writability; only records of MORGA_LOCAL origin
                             * make a source writable.
                             */
                            record.sourceId == defaultCalendarFileSourceId -> "MOrga"
                            /**
                             * A blank source name falls back to the source id, so the list never
                             * shows an empty label for a source that has events.
                             */
                            record.event.sourceName.isBlank() -> record.sourceId
                            else -> record.event.sourceName
                        },
                        isWritable = record.event.origin == CalendarEventOrigin.MORGA_LOCAL
                    )
                }
        )
        .distinctBy { source -> source.url }
        .sortedBy { it.displayName.lowercase() }
        .toList()

/**
 * Returns the index within records of the stored event that the incoming one replaces, or -1 when
 * none may be replaced.
 */
fun calendarEventUpsertIndex(
    records: List<StoredCalendarEvent>,
    sourceId: String,
    event: CalendarEvent
): Int {
    // Only records of the given source are candidates, so equal events in other sources never
    // collide.
    val sourceRecords = records.indices.filter { records[it].sourceId == sourceId }
    val identity = calendarEventIdentity(event)
    // Exact identity first: same UID, recurrence id and start time.
    sourceRecords.firstOrNull { calendarEventIdentity(records[it].event) == identity }?.let { return it }
    // Then a same-UID, same-recurrence match catches an event whose start time moved; blank UIDs
    // are excluded so unrelated UID-less events never match.
    sourceRecords.firstOrNull {
        event.uid.isNotBlank() &&
            records[it].event.uid == event.uid &&
            records[it].event.recurrenceId == event.recurrenceId
    }?.let { return it }
    if (event.resourceId.isNullOrBlank()) {
        return -1
    }
    // Events with a device occurrence key, CalDAV events with a UID and MORGA_LOCAL occurrences
    // are never matched by resource id alone, since it may be shared by several records.
    if (deviceCalendarOccurrenceKey(event) != null ||
        (event.origin == CalendarEventOrigin.CALDAV && event.uid.isNotBlank()) ||
        (event.origin == CalendarEventOrigin.MORGA_LOCAL && event.recurrenceId.isNullOrBlank().not())
    ) {
        return -1
    }
    // Fall back to the resource id only when it identifies exactly one stored record.
    val resourceMatches = sourceRecords.filter { records[it].event.resourceId == event.resourceId }
    // Example: if two stored records of the source share resource id "r", the match is ambiguous
    // and -1 is returned.
    return if (resourceMatches.size == 1) resourceMatches.single() else -1
}

/**
 * Fields are joined with the ASCII unit separator; a null recurrence id becomes empty, so uid "a",
 * no recurrence, start 1000 yields "a", two separators, then "1000".
 */
internal fun calendarEventIdentity(event: CalendarEvent): String =
    "${event.uid}\u001F${event.recurrenceId.orEmpty()}\u001F${event.startEpochMillis}"

/**
 * A lower incoming sequence keeps the stored event unchanged; otherwise the incoming event is the
 * base and selected fields are merged in from the previous one.
 */
fun mergeCalendarEventFromSource(previous: CalendarEvent?, incoming: CalendarEvent): CalendarEvent {
    if (previous == null) return incoming
    if (incoming.sequence < previous.sequence) return previous
    // An incoming event without its own participation status keeps the previously stored answer.
    val answer = incoming.participationStatus ?: previous.participationStatus
    // A higher sequence resets attendee answers to the incoming ones; at equal sequence incoming
    // answers overlay previous ones, and previous answers with a greater response revision (emails
    // compared case-insensitively, a missing one as empty) are laid on top again.
    val statuses = if (incoming.sequence > previous.sequence) {
        incoming.attendeeStatuses
    } else {
        // Keep previous answers whose response revision is newer than the incoming one.
        previous.attendeeStatuses + incoming.attendeeStatuses + previous.attendeeStatuses
            .filterKeys { email ->
                previous.attendeeResponseRevisions.any { (revisionEmail, revision) ->
                    revisionEmail.equals(email, ignoreCase = true) &&
                        revision > incoming.attendeeResponseRevisions
                            .entries
                            .firstOrNull { it.key.equals(email, ignoreCase = true) }
                            ?.value
                            .orEmpty()
                }
            }
    }
    // At equal sequence each email keeps the larger of both revisions, so revisions never go
    // backwards; the key union itself is case-sensitive.
    val revisions = if (incoming.sequence > previous.sequence) {
        incoming.attendeeResponseRevisions
    } else {
        (previous.attendeeResponseRevisions.keys + incoming.attendeeResponseRevisions.keys)
            .associateWith { email ->
                maxOf(
                    previous.attendeeResponseRevisions[email].orEmpty(),
                    incoming.attendeeResponseRevisions[email].orEmpty()
                )
            }
    }
    // Only cancellations at or above the incoming sequence survive, the highest sequence then the
    // latest stamp winning; a cancellation at sequence 2 is dropped when sequence 3 arrives
    // without one.
    val cancellation = listOfNotNull(previous.cancellation, incoming.cancellation)
        .filter { it.sequence >= incoming.sequence }
        .maxWithOrNull(compareBy<CalendarCancellation> { it.sequence }.thenBy { it.stamp })
    // Attachments fall back to the previous ones only when the incoming event carries none.
    return incoming.copy(
        attachments = incoming.attachments.ifEmpty { previous.attachments },
        participationStatus = answer,
        attendeeStatuses = statuses,
        attendeeResponseRevisions = revisions,
        cancellation = cancellation
    )
}

/**
 * The app's own calendar store: local and MOrga calendars, copies of CalDAV and device sources
 * for offline views, mail imports and cloud sync. [EncryptedCalendarEventStore] is the one
 * implementation; [changes] counts writes so screens reload when it moves.
 */
interface CalendarEventStore {
    /**
     * Screens can compare the current value with the last one they loaded to tell whether the
     * store has changed since.
     */
    val changes: kotlinx.coroutines.flow.StateFlow<Long>

    suspend fun snapshot(): CalendarEventStoreSnapshot

    suspend fun exportCalendarFile(sourceId: String): CalendarFileExport

    /**
     * The time range is given as two epoch-millisecond bounds, and declined events are left out
     * unless includeDeclined is passed as true.
     */
    suspend fun load(
        sourceIds: Set<String>,
        fromEpochMillis: Long,
        toEpochMillis: Long,
        includeDeclined: Boolean = false,
    ): List<CalendarEvent>

    suspend fun knownSources(): List<CalendarCollection>

    suspend fun createMorgaCalendar(name: String): MorgaCalendarDefinition

    suspend fun renameMorgaCalendar(sourceId: String, name: String)

    suspend fun importOriginalCalendarFile(
        text: String,
        cloudEligible: Boolean,
        targetSourceId: String,
        cloudUserId: String,
        expectedUid: String,
    ): CalendarImportResult

    suspend fun importLocalEvents(
        events: List<CalendarEvent>,
        cloudEligible: Boolean,
        targetSourceId: String,
        cloudUserId: String?,
    ): CalendarImportResult

    suspend fun replaceMailCalendarFile(
        text: String,
        expectedUid: String,
        expected: List<StoredCalendarEvent>,
        targetSourceId: String,
        cloudEligible: Boolean,
        cloudUserId: String,
    ): CalendarImportResult

    suspend fun confirmMailCalendarImport(sourceId: String, sourceName: String, uid: String, events: List<CalendarEvent>)

    /**
     * Besides the events, the caller passes the time range they were loaded for and whether the
     * source may take part in cloud sync.
     */
    suspend fun replaceSource(
        sourceId: String,
        sourceName: String,
        events: List<CalendarEvent>,
        fromEpochMillis: Long,
        toEpochMillis: Long,
        cloudEligible: Boolean,
    )

    suspend fun refreshCalDavSource(
        sourceId: String,
        sourceName: String,
        from: Long,
        to: Long,
        load: suspend () -> List<CalendarEvent>?,
    )

    suspend fun refreshCalDavOccurrence(
        expected: CalendarEvent,
        refreshAllowed: suspend () -> Boolean,
        load: suspend () -> CalendarEvent?,
    ): CalendarEvent?

    suspend fun refreshDeviceSource(
        sourceId: String,
        sourceName: String,
        from: Long,
        to: Long,
        cloudEligible: Boolean,
        load: suspend () -> List<CalendarEvent>,
    )

    suspend fun confirmCalDavSeriesMove(sourceId: String, targetId: String, resourceId: String)

    suspend fun confirmCalDavGridOccurrence(expected: CalendarEvent, saved: CalendarEvent, deleted: Boolean)

    suspend fun confirmDeviceGridOccurrence(expected: CalendarEvent, saved: CalendarEvent?, cloudEligible: Boolean)

    /**
     * Returns the event as stored; replaceAttachments defaults to true unless the caller passes
     * false.
     */
    suspend fun upsert(
        sourceId: String,
        sourceName: String,
        event: CalendarEvent,
        cloudEligible: Boolean,
        replaceAttachments: Boolean = true,
    ): CalendarEvent

    suspend fun receiveLocalInvitation(calendar: String, participant: String, answer: InvitationAnswer, sourceId: String): CalendarEvent

    suspend fun updateLocalParticipation(expected: CalendarEvent, participant: String, answer: InvitationAnswer): CalendarEvent

    suspend fun editLocalGridOccurrence(expected: CalendarEvent, proposal: CalendarEvent?, cloudEligible: Boolean): CalendarEvent

    suspend fun moveLocalSeries(original: CalendarEvent, edited: CalendarEvent, cloudEligible: Boolean): CalendarEvent

    suspend fun moveLocalEvent(original: CalendarEvent, edited: CalendarEvent, cloudEligible: Boolean): CalendarEvent

    suspend fun delete(sourceId: String, event: CalendarEvent, cloudEligible: Boolean)

    suspend fun removeLocalCancelled(ownEmail: String, invitation: CalendarInvitationDetails, cloudEligible: Boolean): Boolean

    suspend fun applyToUnstoredLocalOccurrence(ownEmail: String, signal: CalendarMailSignal, cloudEligible: Boolean): Boolean

    suspend fun applyMailSignal(ownEmail: String, event: CalendarEvent, signal: CalendarMailSignal, cloudEligible: Boolean): CalendarEvent

    /**
     * Takes a whole StoredCalendarEvent, the same record type that calendarEventUpsertIndex
     * searches by source and identity.
     */
    suspend fun applyRemote(record: StoredCalendarEvent)

    suspend fun queueLocalCalendarsForSync(userId: String)

    /**
     * The transport and the set of synced device sources are supplied by the caller, and the
     * outcome is reported as a CollectionSyncResult.
     */
    suspend fun synchronizeCloud(
        userId: String,
        transport: CollectionTransport,
        syncedDeviceSources: Set<String>,
        ensureDefaultCalendar: Boolean,
    ): CollectionSyncResult

    suspend fun resolveCloudConflict(record: StoredCalendarEvent, useRemote: Boolean)

    suspend fun resolveOriginalSourceConflict(
        expected: CalendarEventStoreSnapshot,
        conflict: CalendarOriginalSourceConflict,
        useRemote: Boolean,
    )
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("sameStoredOccurrenceOf")
fun sameStoredOccurrence(event: CalendarEvent, other: CalendarEvent): Boolean =
    event.sameStoredOccurrence(other)

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("findOccurrenceOf")
fun findOccurrence(snapshot: CalendarEventStoreSnapshot, previous: CalendarEvent): CalendarEvent? =
    snapshot.findOccurrence(previous)
