package de.teltedex.caldavmail.domain

/**
 * The CalDAV operations [JvmAccountCalendarEventReader] hands its work to. Each one is a
 * top-level function of this package; the object only gathers them under the names the reader
 * calls, so the reader's capability checks stay in one place and the functions stay shared.
 */
internal object JvmCalDav {
    suspend fun loadMonth(account: AccountDraft, calendar: CalendarCollection, from: Long, to: Long): List<CalendarEvent> =
        loadCalendarEvents(account, calendar, from, to)

    suspend fun loadPublicationInterval(account: AccountDraft, calendar: CalendarCollection, from: Long, to: Long): List<CalendarEvent> =
        loadCalendarEventsForPublication(account, calendar, from, to)

    suspend fun importCalendarFile(account: AccountDraft, calendar: CalendarCollection, text: String, expectedUid: String?): CalendarFileImportResult =
        importCalendarFile(calendar, account, text, expectedUid)

    suspend fun replaceCalendarFile(
        account: AccountDraft,
        calendar: CalendarCollection,
        text: String,
        expectedUid: String,
        expectedVersion: String,
    ): CalendarFileImportResult = de.teltedex.caldavmail.domain.replaceCalendarFile(calendar, account, text, expectedUid, expectedVersion)

    suspend fun create(
        account: AccountDraft,
        calendar: CalendarCollection,
        title: String,
        location: String,
        startEpochMillis: Long,
        endEpochMillis: Long,
    ): CalendarEvent = de.teltedex.caldavmail.domain.create(account, calendar, title, location, startEpochMillis, endEpochMillis)

    fun save(account: AccountDraft, calendar: CalendarCollection, event: CalendarEvent): CalendarEvent =
        saveCalDavCalendarEvent(account.toProtocolSettings(), calendar.url, event)
            .toDomain(event.calendarId, account.calendarParticipantAddress())

    suspend fun delete(account: AccountDraft, event: CalendarEvent) = de.teltedex.caldavmail.domain.delete(event, account)

    suspend fun loadPrincipalIdentity(account: AccountDraft, calendar: CalendarCollection): CalendarPrincipalIdentity =
        de.teltedex.caldavmail.domain.loadPrincipalIdentity(account, calendar)

    suspend fun readOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        resourceUrl: String,
        interpretationTimeZone: String,
    ): CalDavResource = de.teltedex.caldavmail.domain.readOriginalResource(account, calendar, resourceUrl, interpretationTimeZone)

    suspend fun loadEveryCalendarFileResource(account: AccountDraft, calendar: CalendarCollection): List<CalDavResource> =
        loadResourceInventory(account, calendar)

    suspend fun findCalendarFileOccurrence(account: AccountDraft, calendar: CalendarCollection, event: CalendarEvent): CalendarEvent? =
        de.teltedex.caldavmail.domain.findOccurrence(account, calendar, event)

    suspend fun planCalendarFileSeriesReply(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
        inclusiveEndUtcMillis: Long?,
    ): CalendarSeriesReplyPlan = planSeriesReply(inclusiveEndUtcMillis, account, calendar, event)

    suspend fun exportCalendar(account: AccountDraft, calendar: CalendarCollection): CalendarFileExport =
        de.teltedex.caldavmail.domain.exportCalendar(account, calendar)

    suspend fun editGridOccurrence(account: AccountDraft, expected: CalendarEvent, proposal: CalendarEvent?): CalendarEvent =
        de.teltedex.caldavmail.domain.editGridOccurrence(account, expected, proposal)

    suspend fun moveSeries(
        account: AccountDraft,
        target: CalendarCollection,
        event: CalendarEvent,
        fingerprint: ByteArray?,
        copyOperationId: String?,
    ): String = de.teltedex.caldavmail.domain.moveSeries(account, copyOperationId, event, target, requireNotNull(fingerprint))

    suspend fun seriesMoveFingerprint(account: AccountDraft, event: CalendarEvent): ByteArray =
        de.teltedex.caldavmail.domain.seriesMoveFingerprint(account, event)
}
