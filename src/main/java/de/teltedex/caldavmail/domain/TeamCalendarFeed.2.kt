/*
 * Converts calendar events to and from the busy and detail payloads of team calendar records, and
 * decides which events may be edited in the grid or written as team events. On the write path,
 * canWriteTeamEvent gates an event, canonicalTeamEvent normalises it, and encodeTeamCalendarEvent
 * returns a busy string and a details string; either string may be wrapped with time buffers. On
 * the read path, readRecord picks detailEvent or the busy decoders according to the feed role and
 * the record format version. Series overrides use the master uid plus "#" plus the recurrence id,
 * travel as extra fields after the master, and are checked again on read. openedRecordEvent and
 * eventsInRange expand series masters into occurrences.
 */
package de.teltedex.caldavmail.domain

/**
 * Leading field of a buffer-wrapped payload; unwrapTimeBuffers recognises a wrapped payload only
 * by this prefix, so unwrapped payloads pass through unchanged.
 */
private const val TEAM_TIME_BUFFERS = "team-calendar-time-buffers-v1"

/**
 * Because && binds tighter than ||, the device-key and "android-unlinked-" checks apply only to
 * DEVICE_LOCAL events; events of any other origin pass once the earlier checks hold.
 */
fun CalendarEvent.isGridEditableSingleEvent(): Boolean {
    if (uid.isBlank() || cancellation != null) return false
    if (!recurrenceId.isNullOrBlank() || !recurrenceRule.isNullOrBlank()) return false
    if (recurrenceProperties.isNotBlank() || teamOccurrenceOverrides.isNotEmpty()) return false
    return origin != CalendarEventOrigin.DEVICE_LOCAL ||
        deviceCalendarOccurrenceKey(this) == null && !uid.startsWith("android-unlinked-")
}

/**
 * Unlike isGridEditableSingleEvent, this requires a recurrence id, so it accepts single
 * occurrences of a series, and only of one origin.
 */
fun CalendarEvent.isGridEditableOccurrence(): Boolean =
    origin == CalendarEventOrigin.MORGA_LOCAL &&
        uid.isNotBlank() &&
        cancellation == null &&
        !recurrenceId.isNullOrBlank()

/**
 * Produces one record per non-cancelled event, keyed by idForOccurrence applied to the encoded uid
 * and recurrence id, so each occurrence of a series becomes its own standalone record. A previous
 * feed, when given, must be this calendar's owner publication feed.
 */
internal fun calendarPublicationRecords(
    calendarId: String,
    events: List<CalendarEvent>,
    previous: TeamCalendarFeed? = null,
    editableSource: Boolean = false,
    idForOccurrence: (String) -> String
): List<CalendarPublicationRecord> {
    require(
        previous == null ||
            previous.id == calendarId && previous.kind == "publication" && previous.role == "owner"
    )
    // Previous records are indexed by id so that buffers already published for an occurrence can
    // be reused when the same id comes round again.
    val previousRecords = previous?.records.orEmpty().associateBy { it.id }
    val ids = mutableSetOf<String>()
    return events.filter { it.cancellation == null }.map { occurrence ->
        val recordId = idForOccurrence(CollectionFields.encode(occurrence.uid, occurrence.recurrenceId.orEmpty()))
        // Set.add returns false for a repeated id, so two events that map to the same record id
        // abort the whole publication with IllegalArgumentException.
        require(ids.add(recordId)) { "Die Kalenderquelle enthält doppelte Terminkennungen." }
        // Reading the previous buffers goes through detailEvent, so its checks on the previous
        // feed and record also apply here and can throw.
        val preserved = previousRecords[recordId]?.let {
            checkNotNull(previous).detailEvent(it).teamTimeBuffers
        }
        // Each occurrence is published as a standalone event without series data.
        val portable = occurrence.copy(
            uid = recordId,
            recurrenceRule = null,
            recurrenceId = null,
            reminderMinutes = null,
            attachments = emptyList(),
            recurrenceProperties = "",
            teamTimeBuffers = if (editableSource && occurrence.origin == CalendarEventOrigin.CALDAV) {
                // Only CalDAV events from an editable source keep their own buffers. Otherwise the
                // previously published buffers win, and the event's own buffers are used only when
                // no earlier record exists.
                occurrence.teamTimeBuffers
            } else {
                preserved ?: occurrence.teamTimeBuffers
            }
        )
        // encodeTeamCalendarEvent requires canWriteTeamEvent, which the cleared recurrence id,
        // rule and properties are meant to satisfy.
        val (busy, details) = encodeTeamCalendarEvent(calendarId, recordId, portable)
        CalendarPublicationRecord(recordId, busy, details)
    }
}

/**
 * With buffers, the result has four fields: tag, payload, before minutes and after minutes, with a
 * null value written as an empty field. For example, before 15 and after null give tag, payload,
 * "15", "".
 */
internal fun encodeTimeBuffers(payload: String, buffers: CalendarEventTimeBuffers?): String =
    buffers?.let {
        CollectionFields.encode(
            TEAM_TIME_BUFFERS,
            payload,
            it.beforeMinutes?.toString().orEmpty(),
            it.afterMinutes?.toString().orEmpty()
        )
    } ?: payload

/**
 * An empty field decodes to null; a non-numeric field makes toInt throw NumberFormatException.
 */
private fun decodeTimeBuffers(fields: List<String>): CalendarEventTimeBuffers {
    require(fields.size == 2)
    return CalendarEventTimeBuffers(fields[0].takeIf(String::isNotEmpty)?.toInt(), fields[1].takeIf(String::isNotEmpty)?.toInt())
}

/**
 * Returns the inner payload and the decoded buffers, or the input and null when it is not wrapped;
 * a wrapped payload with any count other than four fields is rejected.
 */
internal fun unwrapTimeBuffers(payload: String): Pair<String, CalendarEventTimeBuffers?> {
    if (!payload.startsWith(CollectionFields.encode(TEAM_TIME_BUFFERS))) return payload to null
    val fields = CollectionFields.decode(payload)
    require(fields.size == 4)
    return fields[1] to decodeTimeBuffers(fields.drop(2))
}
/**
 * Lowercase hex in UUID layout; inside teamInvitationUid it also matches uppercase because of
 * IGNORE_CASE.
 */
private const val TEAM_RECORD_ID = "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}"
private const val TEAM_BUSY_OVERRIDES = "team-calendar-busy-overrides-v1"
private const val TEAM_DETAILS_OVERRIDES = "team-calendar-details-overrides-v1"
private const val TEAM_INVITATION_PREFIX = "morga-team-"
private const val TEAM_INVITATION_DOMAIN = "@morga.invalid"
private const val UTC_DAY_MILLIS = 86_400_000L
/**
 * Captures two UUID-shaped groups, the calendar id and the record id, between the fixed prefix and
 * the escaped domain suffix.
 */
private val teamInvitationUid = Regex(
    "$TEAM_INVITATION_PREFIX($TEAM_RECORD_ID)\\.($TEAM_RECORD_ID)" + Regex.escape(TEAM_INVITATION_DOMAIN),
    RegexOption.IGNORE_CASE
)
/**
 * A zone id of 1 to 80 characters from this set; the busy encoder and decoder both require it for
 * series.
 */
private val teamSeriesZone = Regex("[A-Za-z0-9_+:/-]{1,80}")
/**
 * Accepts only a fixed-order subset: FREQ, then optional INTERVAL 1–9999, BYMONTH, one of
 * BYMONTHDAY or BYDAY, and UNTIL or COUNT 1–9999. "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=10"
 * matches; "FREQ=WEEKLY;COUNT=10;INTERVAL=2" fails on order.
 */
private val teamSeriesRule = Regex(
    "FREQ=(DAILY|WEEKLY|MONTHLY|YEARLY)" +
        "(?:;INTERVAL=[1-9][0-9]{0,3})?" +
        "(?:;BYMONTH=(?:[1-9]|1[0-2]))?" +
        "(?:;BYMONTHDAY=(?:-1|[1-9]|[12][0-9]|3[01])" +
        "|;BYDAY=(?:-1|[1-5])?(?:SU|MO|TU|WE|TH|FR|SA)(?:,(?:SU|MO|TU|WE|TH|FR|SA)){0,6})?" +
        "(?:;UNTIL=[0-9]{8}(?:T[0-9]{6}Z)?|;COUNT=[1-9][0-9]{0,3})?"
)

/**
 * Validates an occurrence id by wrapping it in the EXDATE line it would produce and matching it
 * against the exclusion pattern for all-day or timed events.
 */
private fun occurrenceIdIsValid(event: CalendarEvent, id: String): Boolean =
    if (event.allDay) teamAllDayExclusion.matches("EXDATE;VALUE=DATE:$id")
    else teamTimedExclusion.matches("EXDATE:$id")

/**
 * Occurrences are never writable. A non-series event may carry no exclusions or overrides, while a
 * series needs a matching rule, parseable exclusions and valid overrides; any exception in those
 * checks becomes false.
 */
fun CalendarEvent.canWriteTeamEvent(): Boolean {
    if (!recurrenceId.isNullOrBlank()) return false
    if (runCatching { validateTeamCalendarAttachments(attachments) }.isFailure) return false
    val rule = recurrenceRule
    if (rule.isNullOrBlank()) return recurrenceProperties.isBlank() && teamOccurrenceOverrides.isEmpty()
    if (!teamSeriesRule.matches(rule)) return false
    return runCatching {
        teamSeriesExclusions(recurrenceProperties, allDay)
        validateTeamOverrides(this)
    }.isSuccess
}

/**
 * Throws IllegalArgumentException on duplicate recurrence ids or on any override that has a
 * malformed id, a uid other than master uid plus "#" plus id, its own series data, invalid
 * attachments, or a zero or negative duration.
 */
private fun validateTeamOverrides(event: CalendarEvent) {
    val ids = event.teamOccurrenceOverrides.map { it.recurrenceId }
    require(ids.distinct().size == ids.size)
    require(
        event.teamOccurrenceOverrides.all { occurrence ->
            val id = occurrence.recurrenceId.orEmpty()
            occurrenceIdIsValid(event, id) &&
                occurrence.uid == event.uid + "#" + id &&
                occurrence.recurrenceRule.isNullOrBlank() &&
                occurrence.recurrenceProperties.isBlank() &&
                occurrence.teamOccurrenceOverrides.isEmpty() &&
                runCatching { validateTeamCalendarAttachments(occurrence.attachments) }.isSuccess &&
                occurrence.endEpochMillis > occurrence.startEpochMillis
        }
    )
}

/**
 * Cancels one occurrence of a writable local series by adding an EXDATE and dropping any override
 * for it. The occurrence must share calendar, resource, etag and base uid with this master.
 */
fun CalendarEvent.excludingTeamOccurrence(occurrence: CalendarEvent): CalendarEvent {
    require(
        isLocalSeriesMaster(this) && canWriteTeamEvent() &&
            occurrence.calendarId == calendarId && occurrence.resourceId == resourceId &&
            calendarBaseUid(occurrence) == uid && occurrence.etag == etag
    )
    val id = requireNotNull(occurrence.recurrenceId)
    val prefix = if (allDay) "EXDATE;VALUE=DATE:" else "EXDATE:"
    val exclusion = prefix + id
    // Existing exclusions are reparsed, and distinct() makes excluding the same id twice add only
    // one line; the lines are joined with CRLF.
    val next = copy(
        recurrenceProperties = (teamSeriesExclusions(recurrenceProperties, allDay) + exclusion)
            .distinct()
            .joinToString("\r\n"),
        teamOccurrenceOverrides = teamOccurrenceOverrides.filterNot { it.recurrenceId == id }
    )
    // Rechecking the result rejects ids that do not fit the exclusion pattern.
    require(next.canWriteTeamEvent())
    return next
}

/**
 * Stores an edited occurrence as an override of this series. original must carry the uid master
 * uid plus "#" plus its id and the master's etag.
 */
fun CalendarEvent.replacingTeamOccurrence(
    original: CalendarEvent,
    edited: CalendarEvent
): CalendarEvent {
    val id = requireNotNull(original.recurrenceId)
    require(
        isLocalSeriesMaster(this) && canWriteTeamEvent() &&
            original.calendarId == calendarId &&
            original.resourceId == resourceId &&
            original.uid == uid + "#" + id &&
            original.etag == etag
    )
    // Identity and series fields are forced so that the override satisfies validateTeamOverrides
    // whatever the edited copy carried.
    val immutableOccurrence = edited.copy(
        uid = original.uid,
        recurrenceId = id,
        recurrenceRule = null,
        recurrenceProperties = "",
        teamOccurrenceOverrides = emptyList()
    )
    // Any earlier override for the same id is replaced, and the new one is appended at the end.
    val next = copy(
        teamOccurrenceOverrides = teamOccurrenceOverrides.filterNot { it.recurrenceId == id } +
            immutableOccurrence
    )
    require(next.canWriteTeamEvent())
    return next
}

/**
 * Only a whole-string match counts, and both ids are lowercased, so uids that differ only in case
 * resolve to the same target.
 */
internal fun teamInvitationTarget(uid: String): TeamInvitationTarget? {
    val match = teamInvitationUid.matchEntire(uid) ?: return null
    val (calendarId, recordId) = match.destructured
    return TeamInvitationTarget(calendarId.lowercase(), recordId.lowercase())
}

/**
 * The uid is built from the calendar id without TEAM_CALENDAR_PREFIX and from the series record id
 * or resource id. The require then ensures the prefix was present and that both parts have UUID
 * shape.
 */
internal fun CalendarEvent.forTeamInvitation(): CalendarEvent {
    val sourceId = calendarId.removePrefix(TEAM_CALENDAR_PREFIX)
    val recordId = teamSeriesRecordId ?: resourceId
    val invitationUid = "$TEAM_INVITATION_PREFIX$sourceId.$recordId$TEAM_INVITATION_DOMAIN"
    require(
        calendarId.startsWith(TEAM_CALENDAR_PREFIX) &&
            teamInvitationTarget(invitationUid) != null
    )
    return copy(uid = invitationUid)
}

/**
 * Takes the highest of the event's sequence, the series sequence and all override sequences, then
 * adds one. For example, 3, 5 and 4 give 6; at Int.MAX_VALUE the check throws
 * IllegalStateException.
 */
internal fun CalendarEvent.nextTeamSeriesSequence(): Int {
    val current = maxOf(
        sequence,
        teamSeriesSequence ?: sequence,
        teamOccurrenceOverrides.maxOfOrNull(CalendarEvent::sequence) ?: sequence
    )
    check(current < Int.MAX_VALUE) { "Die Terminversion kann nicht weiter erhöht werden." }
    return current + 1
}

/**
 * Version 2 records return their already loaded complete original with identity fields rebound.
 * Version 1 decodes the plaintext, either as a single event or as an override envelope.
 */
fun TeamCalendarFeed.detailEvent(
    record: TeamCalendarPayload,
    calendarName: String = name
): CalendarEvent {
    require(!unverified && role != "busy")
    if (record.formatVersion == 2) {
        require(kind == "team" && originalSource != null && record.original != null)
        // A version 2 record whose original has not been loaded fails with the given message.
        val complete = requireNotNull(record.originalEvent) {
            "Das vollständige Teamoriginal wurde noch nicht geladen."
        }
        return complete.copy(
            calendarId = sourceId,
            origin = CalendarEventOrigin.MORGA_LOCAL,
            sourceName = calendarName,
            resourceId = record.id,
            etag = record.revision.toString()
        )
    }
    require(record.formatVersion == 1)
    // Plaintext without the overrides tag holds a single encoded event.
    if (!record.plaintext.startsWith(CollectionFields.encode(TEAM_DETAILS_OVERRIDES))) {
        return decodeDetailEvent(this, record, calendarName, record.plaintext)
    }
    val fields = CollectionFields.decode(record.plaintext)
    // The envelope holds the tag, the master and at least one override, and it is allowed only in
    // feeds of kind "team".
    require(kind == "team" && fields.size >= 3)
    val master = decodeDetailEvent(this, record, calendarName, fields[1])
    val overrides = fields.drop(2).map { decodeDetailEvent(this, record, calendarName, it) }
    val event = master.copy(teamOccurrenceOverrides = overrides)
    // The reassembled series must pass the same checks that encodeTeamCalendarEvent applies when
    // writing.
    require(isLocalSeriesMaster(event) && event.canWriteTeamEvent())
    return event
}

/**
 * Unwraps buffers first. An optional reference envelope then holds the tag, the store record and
 * one id/key pair per attachment, in attachment order.
 */
private fun decodeDetailEvent(
    feed: TeamCalendarFeed,
    record: TeamCalendarPayload,
    displayName: String,
    raw: String
): CalendarEvent {
    val (text, buffers) = unwrapTimeBuffers(raw)
    val referenceFields = if (text.startsWith(CollectionFields.encode("team-calendar-attachment-refs-v1"))) {
        require(feed.kind == "team")
        CollectionFields.decode(text).also { require(it.size >= 3) }
    } else emptyList()
    val stored = CalendarEventStoreCodec.decodeRecord(
        referenceFields.getOrNull(1) ?: text,
        record.revision,
        false
    )
    // Rejects payloads whose embedded record, source or calendar id differs from the record and
    // feed that carry them.
    require(stored.recordId == record.id && stored.sourceId == feed.id && stored.event.calendarId == feed.id)
    // There must be exactly one reference per attachment, plus the tag and the store record.
    require(referenceFields.isEmpty() || referenceFields.size == stored.event.attachments.size + 2)
    val attachments = if (referenceFields.isEmpty()) stored.event.attachments else {
        stored.event.attachments.mapIndexed { index, attachment ->
            val reference = CollectionFields.decode(referenceFields[index + 2])
            require(reference.size == 2)
            attachment.copy(
                teamFile = TeamCalendarFileReference(reference[0], reference[1])
            )
        }.also(::validateTeamCalendarAttachments)
    }
    // resourceId and etag come from the record rather than the payload, which encodeDetails stores
    // blank; reminders survive only in feeds of kind "team".
    return stored.event.copy(
        calendarId = feed.sourceId,
        origin = CalendarEventOrigin.MORGA_LOCAL,
        sourceName = displayName,
        reminderMinutes = stored.event.reminderMinutes.takeIf { feed.kind == "team" },
        attachments = attachments,
        resourceId = record.id,
        etag = record.revision.toString(),
        teamTimeBuffers = buffers
    )
}

/**
 * The busy format is chosen by case: v1 holds start, end and allDay for a single event; v2 adds
 * zone and rule for a series; v3 also appends each exclusion line. Details always carry the full
 * store record.
 */
fun encodeTeamCalendarEvent(calendarId: String, recordId: String, event: CalendarEvent): Pair<String, String> {
    require(event.canWriteTeamEvent() && event.endEpochMillis >= event.startEpochMillis)
    val searchable = canonicalTeamEvent(event)
    val start = searchable.startEpochMillis.toString()
    val end = searchable.endEpochMillis.toString()
    val allDay = searchable.allDay.toString()
    val rule = searchable.recurrenceRule.orEmpty()
    val busy = if (rule.isBlank()) {
        CollectionFields.encode("team-calendar-busy-v1", start, end, allDay)
    } else {
        require(teamSeriesZone.matches(searchable.timeZoneId))
        val exclusions = teamSeriesExclusions(searchable.recurrenceProperties, searchable.allDay)
        if (exclusions.isEmpty()) {
            CollectionFields.encode("team-calendar-busy-v2", start, end, allDay, searchable.timeZoneId, rule)
        } else {
            CollectionFields.encode(
                "team-calendar-busy-v3", start, end, allDay, searchable.timeZoneId, rule, *exclusions.toTypedArray()
            )
        }
    }
    val details = encodeDetails(recordId, calendarId, searchable)
    val busyOverrides = searchable.teamOccurrenceOverrides.map(::canonicalTeamEvent)
    val encodedBusy = encodeTimeBuffers(busy, searchable.teamTimeBuffers)
    // Without overrides, both payloads are returned bare; with them, each payload becomes an
    // envelope of master plus one entry per override.
    if (busyOverrides.isEmpty()) return encodedBusy to details
    // Each busy override holds its recurrence id, start, end and allDay, wrapped with that
    // override's own buffers.
    val encodedBusyOverrides = busyOverrides.map { occurrence ->
        encodeTimeBuffers(
            CollectionFields.encode(
                requireNotNull(occurrence.recurrenceId), occurrence.startEpochMillis.toString(),
                occurrence.endEpochMillis.toString(), occurrence.allDay.toString()
            ),
            occurrence.teamTimeBuffers
        )
    }
    return CollectionFields.encode(
        TEAM_BUSY_OVERRIDES, encodedBusy, *encodedBusyOverrides.toTypedArray()
    ) to CollectionFields.encode(
        TEAM_DETAILS_OVERRIDES, details, *busyOverrides.map { encodeDetails(recordId, calendarId, it) }.toTypedArray()
    )
}

/**
 * All-day events are snapped to UTC day starts, and the end becomes the day holding
 * lastIncludedMillis plus one day, so a one-day event ends exactly 86,400,000 ms after it starts.
 * Timed series with a blank zone get "UTC".
 */
private fun canonicalTeamEvent(item: CalendarEvent): CalendarEvent =
    if (item.allDay) {
        item.copy(
            startEpochMillis = calendarDayInUtc(item.startEpochMillis, item.timeZoneId),
            endEpochMillis = calendarDayInUtc(lastIncludedMillis(item), item.timeZoneId) + UTC_DAY_MILLIS,
            timeZoneId = "UTC"
        )
    } else if (!item.recurrenceRule.isNullOrBlank() && item.timeZoneId.isBlank()) {
        item.copy(timeZoneId = "UTC")
    } else item

/**
 * Blank resourceId and etag are stored because readers rebind them from the record. Attachments
 * must be file references with no inline base64 data.
 */
private fun encodeDetails(recordId: String, sourceId: String, item: CalendarEvent): String {
    val storeItem = item.copy(
        calendarId = sourceId,
        resourceId = "",
        etag = "",
        origin = CalendarEventOrigin.MORGA_LOCAL
    )
    val encodedStore = CalendarEventStoreCodec.encodeRecord(
        StoredCalendarEvent(recordId, sourceId, storeItem)
    )
    if (item.attachments.isEmpty()) return encodeTimeBuffers(encodedStore, item.teamTimeBuffers)
    val fields = item.attachments.map { attachment ->
        val reference = requireNotNull(attachment.teamFile)
        require(attachment.base64Data.isEmpty())
        CollectionFields.encode(reference.id, reference.key)
    }
    return encodeTimeBuffers(
        CollectionFields.encode("team-calendar-attachment-refs-v1", encodedStore, *fields.toTypedArray()),
        item.teamTimeBuffers
    )
}

private fun readRecord(
    feed: TeamCalendarFeed,
    record: TeamCalendarPayload,
    displayName: String,
    busyLabel: String
): CalendarEvent {
    require(!feed.unverified)
    // Non-busy feeds get full details; busy feeds get label-only events.
    if (feed.role != "busy") return feed.detailEvent(record, displayName)
    if (record.formatVersion == 2) {
        return decodeTeamOriginalBusy(record, feed.sourceId, displayName, busyLabel)
    }
    require(record.formatVersion == 1)
    val fields = CollectionFields.decode(record.plaintext)
    // Without the overrides tag, the whole plaintext is one busy record.
    if (fields.firstOrNull() != TEAM_BUSY_OVERRIDES) {
        return decodeBusyRecord(feed, busyLabel, displayName, record.id, record.plaintext)
    }
    require(feed.kind == "team" && fields.size >= 3)
    val master = decodeBusyRecord(feed, busyLabel, displayName, record.id, fields[1])
    require(isLocalSeriesMaster(master))
    val overrides = fields.drop(2).map { raw ->
        val (encoded, buffers) = unwrapTimeBuffers(raw)
        val occurrence = CollectionFields.decode(encoded)
        require(occurrence.size == 4)
        // Overrides are rebuilt with only times, allDay and buffers; title is the busy label, the
        // zone is UTC and text fields are empty.
        CalendarEvent(
            uid = master.uid + "#" + occurrence[0],
            calendarId = feed.sourceId,
            sourceName = displayName,
            title = busyLabel,
            description = "",
            location = "",
            startEpochMillis = occurrence[1].toLong(),
            endEpochMillis = occurrence[2].toLong(),
            timeZoneId = "UTC",
            organizer = "",
            attendees = emptyList(),
            sequence = 0,
            recurrenceId = occurrence[0],
            origin = CalendarEventOrigin.MORGA_LOCAL,
            allDay = occurrence[3].toBooleanStrict(),
            teamTimeBuffers = buffers
        )
    }
    // Decoded overrides must pass the same validation as written ones.
    return master.copy(teamOccurrenceOverrides = overrides).also(::validateTeamOverrides)
}

private fun decodeBusyRecord(
    feed: TeamCalendarFeed,
    busyLabel: String,
    displayName: String,
    recordId: String,
    raw: String
): CalendarEvent {
    val (text, buffers) = unwrapTimeBuffers(raw)
    val fields = CollectionFields.decode(text)
    // Seven to 518 fields means one to 512 exclusions after the six fixed v3 fields.
    val hasExclusions = fields.size in 7..518 && fields[0] == "team-calendar-busy-v3"
    val isSeries = hasExclusions || fields.size == 6 && fields[0] == "team-calendar-busy-v2"
    require(isSeries || fields.size == 4 && fields[0] == "team-calendar-busy-v1")
    require(
        !isSeries ||
            teamSeriesZone.matches(fields[4]) &&
            teamSeriesRule.matches(fields[5])
    )
    val startEpochMillis = fields[1].toLong()
    val endEpochMillis = fields[2].toLong()
    require(endEpochMillis >= startEpochMillis)
    val allDay = fields[3].toBooleanStrict()
    val exclusions = if (hasExclusions) {
        fields.drop(6).joinToString("\r\n")
    } else ""
    if (hasExclusions) {
        // The exclusions must round-trip through teamSeriesExclusions unchanged, which rejects
        // lines that are not already in that form.
        require(teamSeriesExclusions(exclusions, allDay) == fields.drop(6))
    }
    return CalendarEvent(
        uid = recordId,
        calendarId = feed.sourceId,
        sourceName = displayName,
        title = busyLabel,
        description = "",
        location = "",
        startEpochMillis = startEpochMillis,
        endEpochMillis = endEpochMillis,
        timeZoneId = if (isSeries) fields[4] else "UTC",
        organizer = "",
        attendees = emptyList(),
        sequence = 0,
        recurrenceRule = if (isSeries) fields[5] else null,
        recurrenceProperties = exclusions,
        origin = CalendarEventOrigin.MORGA_LOCAL,
        allDay = allDay,
        teamTimeBuffers = buffers
    )
}

/**
 * Without an occurrence id, this returns the record event, except a series master in a busy feed,
 * which gives null. Otherwise it returns the exact match, a stored override, or a freshly expanded
 * occurrence.
 */
fun TeamCalendarFeed.openedRecordEvent(
    record: TeamCalendarPayload,
    occurrenceId: String?,
    calendarName: String,
    busyLabel: String
): CalendarEvent? {
    val master = readRecord(this, record, calendarName, busyLabel)
    if (occurrenceId.isNullOrBlank()) return master.takeUnless {
        role == "busy" && isLocalSeriesMaster(master)
    }
    if (master.recurrenceId == occurrenceId) return master
    master.teamOccurrenceOverrides.singleOrNull { it.recurrenceId == occurrenceId }?.let { occurrence ->
        return occurrence.copy(organizer = master.organizer)
    }
    // Only version 1 records check the id syntax here. Expansion covers the window around the
    // occurrence's day, ignores overrides, and returns the unique match with its reminder cleared.
    return if (!isLocalSeriesMaster(master) || master.cancellation != null ||
        record.formatVersion == 1 && !occurrenceIdIsValid(master, occurrenceId)
    ) null
    else calendarRecurrenceStart(occurrenceId, master.timeZoneId)?.let { day ->
        expandLocalSeries(
            master.copy(teamOccurrenceOverrides = emptyList()),
            emptyList(),
            calendarOccurrenceWindow(day).first,
            calendarOccurrenceWindow(day).last
        ).singleOrNull { it.recurrenceId == occurrenceId }
            ?.copy(reminderMinutes = null)
    }
}

fun TeamCalendarFeed.eventsInRange(
    from: Long,
    to: Long,
    calendarName: String,
    busyLabel: String,
    includeTimeBuffers: Boolean = false
): List<CalendarEvent> {
    // A verified feed with from < to is required; otherwise the result is empty.
    if (unverified || from >= to) return emptyList()
    val sourceEvents = records.flatMap { record ->
        val master = readRecord(this, record, calendarName, busyLabel)
        (listOf(master.copy(teamOccurrenceOverrides = emptyList())) + master.teamOccurrenceOverrides.map {
            it.copy(organizer = master.organizer)
        }).map {
            it.copy(sourceName = calendarName)
        }
    }
    // Overrides are grouped under their base uid so that expansion skips the occurrences they
    // replace.
    val ownOverrides = sourceEvents.filter { !it.recurrenceId.isNullOrBlank() }.groupBy(::calendarBaseUid)
    // Buffers widen events only when requested, and never for owner feeds.
    val shareBuffers = includeTimeBuffers && role != "owner"
    val maxAfter = if (shareBuffers) {
        // The largest after-buffer, from each event or else the feed default, pulls expansionStart
        // earlier; 30 minutes moves it back 1,800,000 ms.
        sourceEvents.maxOfOrNull { it.teamTimeBuffers?.afterMinutes ?: shareTimeBuffers.afterMinutes } ?: 0
    } else 0
    val maxBefore = if (shareBuffers) {
        sourceEvents.maxOfOrNull { it.teamTimeBuffers?.beforeMinutes ?: shareTimeBuffers.beforeMinutes } ?: 0
    } else 0
    // Buffers after an event reach into later ranges and buffers before it into earlier ones,
    // so the expansion window widens accordingly without overflowing.
    val expansionStart = from.coerceAtLeast(Long.MIN_VALUE + maxAfter * 60_000L) - maxAfter * 60_000L
    val expansionEnd = to.coerceAtMost(Long.MAX_VALUE - maxBefore * 60_000L) + maxBefore * 60_000L
    // Lazy so that the day bounds are computed only when an all-day event is filtered; to - 1
    // because to is exclusive.
    val firstDay by lazy { calendarDayInUtc(from, "") }
    val lastDay by lazy { calendarDayInUtc(to - 1, "") }
    val expanded = sourceEvents.flatMap { event ->
            if (isLocalSeriesMaster(event) && event.cancellation == null) {
                val overrides = ownOverrides[event.uid].orEmpty().mapNotNull { it.recurrenceId }
                expandLocalSeries(event, overrides, expansionStart, expansionEnd)
                    .map { it.copy(reminderMinutes = null) }
            } else {
                listOf(event)
            }
        }
    // All-day events overlap when their UTC day span meets firstDay..lastDay. Timed events use
    // half-open overlap, except that a zero-length event starting exactly at from is kept.
    return expanded.filter { event ->
            val interval = if (shareBuffers) calendarDisplayInterval(event) else {
                CalendarDisplayInterval(event.startEpochMillis, event.endEpochMillis)
            }
            if (event.allDay) {
                val begin = calendarDayInUtc(interval.startEpochMillis, event.timeZoneId)
                val end = calendarDayInUtc(
                    if (interval.endEpochMillis > interval.startEpochMillis) interval.endEpochMillis - 1
                    else interval.startEpochMillis,
                    event.timeZoneId
                )
                begin <= lastDay && end >= firstDay
            } else !(interval.endEpochMillis <= from && interval.startEpochMillis != from ||
                interval.startEpochMillis >= to)
        }
}

/**
 * Owner feeds and cancelled events show raw times; other events apply their own buffers, falling
 * back to the feed's shareTimeBuffers.
 */
fun TeamCalendarFeed.calendarDisplayInterval(event: CalendarEvent): CalendarDisplayInterval =
    if (role == "owner" || event.cancellation != null) {
        CalendarDisplayInterval(event.startEpochMillis, event.endEpochMillis)
    } else {
        (event.teamTimeBuffers ?: CalendarEventTimeBuffers()).displayInterval(event, shareTimeBuffers)
    }

/**
 * Keeps only verified, visible team feeds whose role is not busy, and expands them with an empty
 * busy label and no buffers.
 */
fun teamCalendarReminderEvents(
    calendars: List<TeamCalendarFeed>,
    selectedIds: Set<String>,
    from: Long,
    to: Long
): List<CalendarEvent> = calendars.filter {
    it.kind == "team" && !it.unverified && it.role != "busy" && it.isVisible(selectedIds)
}.flatMap { it.eventsInRange(from, to, it.name, "") }

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("isGridEditableOccurrenceOf")
fun isGridEditableOccurrence(event: CalendarEvent): Boolean =
    event.isGridEditableOccurrence()

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("gridOccurrenceWindowOf")
fun gridOccurrenceWindow(event: CalendarEvent): LongRange =
    event.gridOccurrenceWindow()

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("sameGridScheduleOf")
fun sameGridSchedule(event: CalendarEvent, other: CalendarEvent): Boolean =
    event.sameGridSchedule(other)

/** Called as an extension by the team reply code; the same rule as the plain function. */
@JvmName("teamInvitationTargetOf")
internal fun String.teamInvitationTarget(): TeamInvitationTarget? = teamInvitationTarget(this)
