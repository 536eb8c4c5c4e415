/*
 * Checks that one calendar is fully synchronized for the session's user. It then builds one change
 * for the calendar source and one for each non-deleted event, each listing the file ids it
 * references, and registers all of them with the service in one call. While changes are built,
 * attachment calls go through a delegating wrapper that runs guard before and after each call.
 * Local snapshots taken before, between and after registration must match, so an edit to the
 * calendar during the process raises an error.
 */
package de.teltedex.caldavmail.domain

/**
 * Meldet die Dateireferenzen eines vollständig synchronisierten Kalenders. Die Quelle und alle
 * nicht gelöschten Ereignisse werden zuerst lokal externalisiert und danach gemeinsam an den
 * Dienst gemeldet. Vor und nach der Meldung wird geprüft, dass sich der lokale Kalender in der
 * Zwischenzeit nicht geändert hat.
 */
suspend fun prepareCalendarFileMetadata(
    service: MorgaCloudService,
    session: MorgaCloudSession,
    key: String,
    events: EncryptedCalendarEventStore,
    calendarId: String,
    guard: suspend () -> Unit,
) {
    guard()
    val before = events.snapshot()
    val sourceId = morgaCalendarSourceId(calendarId)
    // single throws if the calendar is missing or its id occurs twice.
    val storedDefinition = before.calendars.single { it.id == calendarId }
    val storedRecords = before.records.filter { it.sourceId == sourceId }
    // Kalender ohne Serverrevision: es gibt nichts zu melden.
    if (storedDefinition.revision == 0L) {
        // A calendar never sent to the server may not hold events that claim a remote revision;
        // otherwise IllegalArgumentException.
        require(storedRecords.none { it.remoteRevision > 0L })
        return
    }
    require(
        before.cloudUserId == session.userId &&
            !storedDefinition.dirty &&
            storedRecords.all {
                // Deleted records may lack a remote revision because no change is built for them
                // below; live records must have one.
                !it.dirty && it.conflict == null && (it.deleted || it.remoteRevision != 0L)
            } &&
            before.originalSourceConflicts.none { calendarId in it.sourceIds },
    ) { "Bitte den Kalender vor der Freigabe vollständig synchronisieren." }
    // Jeder Dateizugriff wird vorher und nachher durch guard abgesichert.
    val checkedService = object : MorgaCloudService by service {
        override suspend fun hasCalendarAttachment(
            session: MorgaCloudSession,
            id: String,
        ): Boolean {
            guard()
            return service.hasCalendarAttachment(session, id).also { guard() }
        }

        override suspend fun getCalendarAttachment(
            session: MorgaCloudSession,
            id: String,
        ): MorgaVaultCipher {
            guard()
            // requireNotNull turns a missing attachment into IllegalArgumentException rather than
            // returning null.
            return requireNotNull(service.getCalendarAttachment(session, id)).also { guard() }
        }

        override suspend fun putCalendarAttachment(
            session: MorgaCloudSession,
            id: String,
            cipher: MorgaVaultCipher,
        ) {
            guard()
            service.putCalendarAttachment(session, id, cipher)
            guard()
        }
    }
    // Only format 2 externalizes the original source. Its cipher is dropped, so only the file ids
    // are registered. Any other format yields a source change with no file ids.
    val sourceChange = if (minimumCloudSourceFormat(before, storedDefinition) == 2) {
        CalendarOriginalSourceSync(
            checkedService,
            session,
            key,
            events.originalDocuments,
        ).externalize(before, calendarId).let { change ->
            change.copy(cipher = null)
        }
    } else MorgaSyncChange(
        "calendar.source",
        calendarId,
        storedDefinition.revision,
        false,
        null,
        fileIds = emptyList(),
    )
    val attachmentSync = CalendarAttachmentSync(checkedService, session, key)
    val recordChanges = storedRecords.filterNot { it.deleted }.map { stored ->
        val externalInput = CalendarEventStoreCodec.encodeRecord(stored)
        // Externalizing goes through checkedService, so every attachment lookup or upload is
        // fenced by guard.
        val external = attachmentSync.externalize(externalInput)
        MorgaSyncChange(
            "calendar.event",
            stored.recordId,
            stored.remoteRevision,
            false,
            null,
            fileIds = CalendarAttachmentSync.fileReferences(external),
        )
    }
    // The source change comes first, followed by the records in snapshot order.
    val changes = listOf(sourceChange) + recordChanges
    guard()
    val latest = events.snapshot()
    // The comparison uses data equality on the definition, the records and the original sources.
    // Any difference throws IllegalStateException before anything is registered.
    check(
        latest.calendars.singleOrNull { it.id == calendarId } == storedDefinition &&
            latest.records.filter { it.sourceId == sourceId } == storedRecords &&
            latest.originalSources.filter { it.sourceId == sourceId } ==
                before.originalSources.filter { it.sourceId == sourceId },
    ) { "Der Kalender wurde während der Dateiprüfung geändert." }

    service.registerCalendarFileReferences(session, calendarId, changes)
    guard()
    val confirmed = events.snapshot()
    // The same check after registration reports an edit made during the call, although the
    // references have already been sent.
    check(
        confirmed.calendars.singleOrNull { it.id == calendarId } == storedDefinition &&
            confirmed.records.filter { it.sourceId == sourceId } == storedRecords &&
            confirmed.originalSources.filter { it.sourceId == sourceId } ==
                before.originalSources.filter { it.sourceId == sourceId },
    ) { "Der Kalender wurde während der Dateiprüfung geändert." }
}
