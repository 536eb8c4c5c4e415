/*
 * Commits a move or deletion of one team-calendar event or recurring occurrence from the grid,
 * guarded by the record's revision. It re-reads the calendar feed, matches the record revision
 * against the expected etag, and re-locates the current event to confirm its schedule still
 * matches what the grid showed; any mismatch raises CalendarGridConflict. Feeds with an original
 * source are written through writeTeamOriginal. Other feeds have the master event rebuilt locally,
 * encoded and written with the old revision. Each path returns a TeamCalendarGridCommit carrying
 * the saved record and event, or the retired event when deleting.
 */
package de.teltedex.caldavmail.domain

/**
 * A null proposal means delete; otherwise only its start and end are applied. When sendUpdate is
 * true, the sequence is also advanced.
 */
internal class CommitTeamCalendarGridEdit(
    private val expected: CalendarEvent,
    private val controller: MorgaCloudController,
    private val proposal: CalendarEvent?,
    private val sendUpdate: Boolean
) {
    suspend operator fun invoke(session: MorgaCloudSession, key: String): TeamCalendarGridCommit {
        // Only team-calendar events that carry a resource id can be committed; other input fails
        // with IllegalArgumentException rather than a conflict.
        require(expected.calendarId.startsWith("team-calendar:") && !expected.resourceId.isBlank())
        val calendarId = expected.calendarId.removePrefix("team-calendar:")
        val ids = listOf(calendarId)
        // A missing, duplicated or read-only feed is treated as a conflict.
        val fetched = controller.readTeamCalendarFeeds(
            session,
            key,
            ids,
            ids
        ).singleOrNull { it.id == calendarId }?.takeIf { it.canWrite } ?: throw CalendarGridConflict()
        // The record revision acts as the etag, so a record at revision 7 matches only when
        // expected.etag is "7". A revision of 0 or below always conflicts.
        val record = fetched.records.singleOrNull { it.id == expected.resourceId }
            ?.takeIf { it.revision > 0 && it.revision.toString() == expected.etag }
            ?: throw CalendarGridConflict()
        val revision = record.revision
        val master = fetched.detailEvent(record, expected.sourceName)
        val selectedOccurrence = expected.isGridEditableOccurrence()
        // Feeds with an original source return from this branch and never reach the local
        // re-encoding below.
        if (fetched.originalSource != null) {
            val current = if (selectedOccurrence) {
                expected.gridOccurrenceWindow().let { range ->
                    fetched.eventsInRange(
                        range.first,
                        range.last,
                        expected.sourceName,
                        ""
                    ).singleOrNull {
                        it.resourceId == expected.resourceId &&
                            it.uid == expected.uid &&
                            it.recurrenceId == expected.recurrenceId
                    }?.takeIf { it.isGridEditableOccurrence() && it.cancellation == null }
                }
            } else master.takeIf(CalendarEvent::isGridEditableSingleEvent)
            // The grid edit is rejected if the event's start or end moved since it was displayed.
            if (current == null || !current.sameGridSchedule(expected)) throw CalendarGridConflict()
            val replacement = proposal?.let {
                require(it.endEpochMillis >= it.startEpochMillis)
                current.copy(
                    startEpochMillis = it.startEpochMillis,
                    endEpochMillis = it.endEpochMillis,
                    sequence = if (sendUpdate) current.nextTeamSeriesSequence() else current.sequence
                )
            }
            // The occurrence is passed only when a single occurrence is edited, so a null value
            // here means the whole event.
            val saved = controller.writeTeamOriginal(
                session,
                key,
                calendarId,
                record.id,
                revision,
                replacement,
                current.takeIf { selectedOccurrence }
            )
            return TeamCalendarGridCommit(
                calendarId = calendarId,
                recordId = record.id,
                previousRevision = revision,
                record = saved.feed.records.singleOrNull { it.id == saved.recordId },
                event = saved.event,
                deletedEvent = current.takeIf { replacement == null }
                    ?.copy(sequence = current.nextTeamSeriesSequence()),
                feed = saved.feed
            )
        }
        val current = if (selectedOccurrence) {
            val range = expected.gridOccurrenceWindow()
            // The expansion is limited to the fetched record, so overrides from other records
            // cannot match.
            fetched.copy(records = listOf(record)).eventsInRange(
                range.first,
                range.last,
                expected.sourceName,
                ""
            ).singleOrNull {
                it.uid == expected.uid && it.recurrenceId == expected.recurrenceId
            }?.takeIf {
                // An occurrence is editable only when its master is uncancelled, writable and a
                // local series master.
                master.cancellation == null &&
                    master.canWriteTeamEvent() &&
                    master.isLocalSeriesMaster() &&
                    it.isGridEditableOccurrence()
            } ?: throw CalendarGridConflict()
        } else master.takeIf(CalendarEvent::isGridEditableSingleEvent) ?: throw CalendarGridConflict()
        if (current.uid != expected.uid || !current.sameGridSchedule(expected)) {
            throw CalendarGridConflict()
        }
        val replacement = proposal?.let {
            require(it.endEpochMillis >= it.startEpochMillis)
            current.copy(
                startEpochMillis = it.startEpochMillis,
                endEpochMillis = it.endEpochMillis,
                sequence = if (sendUpdate) master.nextTeamSeriesSequence() else current.sequence
            )
        }
        // A deleted single event yields null, a deleted occurrence is excluded from the master,
        // and a moved occurrence replaces its override.
        val updatedMaster = if (!selectedOccurrence) replacement else if (replacement == null) {
            master.excludingTeamOccurrence(current)
        } else {
            master.replacingTeamOccurrence(current, replacement)
        }
        // Attachments are externalized before encoding; null content makes the write below a
        // deletion.
        val content = updatedMaster?.let {
            val attachments = TeamCalendarAttachmentSync(controller.service, session, calendarId)
            encodeTeamCalendarEvent(calendarId, record.id, attachments.externalize(it, key))
        }
        val nextRevision = controller.service.writeTeamCalendarEvent(
            session,
            key,
            calendarId,
            record.id,
            revision,
            content?.first,
            content?.second
        )
        // The write must advance the revision, for example from 7 to 8.
        check(nextRevision > record.revision)
        val payload = content?.let { TeamCalendarPayload(record.id, nextRevision, it.second) }
        val saved = payload?.let { fetched.detailEvent(it, current.sourceName) }
        val updatedEvent = if (!selectedOccurrence) saved else {
            // For an occurrence, the saved override with the same recurrence id is returned,
            // carrying the master's organizer.
            saved?.teamOccurrenceOverrides?.firstOrNull {
                it.recurrenceId == current.recurrenceId
            }?.copy(organizer = master.organizer)
        }
        val retiredEvent = current.takeIf { replacement == null }
            ?.copy(sequence = master.nextTeamSeriesSequence())
        return TeamCalendarGridCommit(
            calendarId = calendarId,
            recordId = record.id,
            previousRevision = revision,
            record = payload,
            event = updatedEvent,
            deletedEvent = retiredEvent
        )
    }

}
