package de.teltedex.caldavmail.domain

/**
 * Only load and create have no body. Every other member either delegates to another member or
 * throws IllegalStateException through error(), so an adapter opts into a feature by overriding
 * it, and a caller reaching an unsupported feature gets an exception, not a no-op.
 */
interface AccountCalendarEventReader {
    suspend fun exportCalendar(account: AccountDraft, calendar: CalendarCollection): CalendarFileExport =
        error("Der CalDAV-Adapter unterstützt keinen vollständigen Kalenderexport.")

    suspend fun loadPrincipalIdentity(
        account: AccountDraft,
        calendar: CalendarCollection
    ): CalendarPrincipalIdentity = error("Der CalDAV-Adapter unterstützt keine Principalidentität.")

    suspend fun load(
        account: AccountDraft,
        calendar: CalendarCollection,
        fromEpochMillis: Long,
        toEpochMillis: Long
    ): List<CalendarEvent>

    /**
     * This returns exactly what load returns for the same range unless an adapter overrides it.
     */
    suspend fun loadForPublication(
        account: AccountDraft,
        calendar: CalendarCollection,
        from: Long,
        to: Long
    ): List<CalendarEvent> = load(account, calendar, from, to)

    suspend fun findOccurrence(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent
    ): CalendarEvent? = error("Der CalDAV-Adapter unterstützt keinen Abruf nach Terminkennung.")

    suspend fun readOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        resourceUrl: String,
        interpretationTimeZone: String
    ): CalDavResource = error("Der CalDAV-Adapter unterstützt keinen Originalabruf.")

    suspend fun loadResourceInventory(
        account: AccountDraft,
        calendar: CalendarCollection
    ): List<CalDavResource> = error("Der CalDAV-Adapter unterstützt keine vollständige Ressourceninventur.")

    /**
     * The default delegates to readOriginalResource, which throws by default, so the nullable
     * result only means "not found" in adapters that override one of the two.
     */
    suspend fun findOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        resourceUrl: String,
        interpretationTimeZone: String
    ): CalDavResource? = readOriginalResource(account, calendar, resourceUrl, interpretationTimeZone)

    suspend fun createOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        resourceUrl: String,
        proposal: String,
        interpretationTimeZone: String,
        beforeCreate: suspend () -> Unit
    ): CalDavResource = error("Der CalDAV-Adapter unterstützt keine vollständige Ressourcenanlage.")

    suspend fun replaceOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        expected: CalDavResource,
        replacement: String,
        interpretationTimeZone: String
    ): CalDavResource = error("Der CalDAV-Adapter unterstützt keinen vollständigen Originalersatz.")

    /**
     * When participationReply is false this forwards to the five-argument overload, so an adapter
     * that only overrides that overload still handles plain replacements. When it is true, it
     * throws unless overridden here.
     */
    suspend fun replaceOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        expected: CalDavResource,
        replacement: String,
        interpretationTimeZone: String,
        participationReply: Boolean
    ): CalDavResource = if (participationReply) {
        error("Der CalDAV-Adapter unterstützt keinen Originalersatz mit Teilnahmeantwort.")
    } else replaceOriginalResource(
        account,
        calendar,
        expected,
        replacement,
        interpretationTimeZone
    )

    suspend fun deleteOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        expected: CalDavResource,
        interpretationTimeZone: String,
        beforeDelete: suspend () -> Unit
    ): Unit = error("Der CalDAV-Adapter unterstützt keine vollständige Ressourcenlöschung.")

    suspend fun create(
        account: AccountDraft,
        calendar: CalendarCollection,
        title: String,
        location: String,
        startEpochMillis: Long,
        endEpochMillis: Long
    ): CalendarEvent

    suspend fun importCalendarFile(
        account: AccountDraft,
        calendar: CalendarCollection,
        text: String,
        expectedUid: String?
    ): CalendarFileImportResult = error("This calendar adapter cannot import calendar files.")

    suspend fun replaceCalendarFile(
        account: AccountDraft,
        calendar: CalendarCollection,
        text: String,
        expectedUid: String,
        expectedVersion: String
    ): CalendarFileImportResult = error("This calendar adapter cannot replace calendar files.")

    // Only new events (blank UID) can be saved; they are created from their basic fields.
    suspend fun save(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent
    ): CalendarEvent =
        if (event.uid.isBlank()) {
            // Only title, location, start and end reach create, so any other field set on the
            // event is not passed on.
            create(account, calendar, event.title, event.location, event.startEpochMillis, event.endEpochMillis)
        } else {
            // A UID made only of whitespace counts as blank, so such an event is created rather
            // than rejected here.
            error("Das Bearbeiten vorhandener CalDAV-Termine wird von diesem Adapter noch nicht unterstützt.")
        }

    suspend fun delete(account: AccountDraft, calendar: CalendarCollection, event: CalendarEvent): Unit =
        error("Das Löschen vorhandener CalDAV-Termine wird von diesem Adapter noch nicht unterstützt.")

    suspend fun moveSeries(
        account: AccountDraft,
        target: CalendarCollection,
        event: CalendarEvent,
        fingerprint: ByteArray?,
        copyOperationId: String? = null
    ): String? = error("Der CalDAV-Adapter unterstützt keinen Serienwechsel.")

    suspend fun seriesMoveFingerprint(
        account: AccountDraft,
        event: CalendarEvent
    ): ByteArray? = error("Der CalDAV-Adapter unterstützt keinen Serienwechsel.")

    suspend fun editGridOccurrence(
        account: AccountDraft,
        expected: CalendarEvent,
        proposal: CalendarEvent
    ): CalendarEvent? = error("Der CalDAV-Adapter unterstützt keine Rasterbearbeitung von Serienterminen.")

    suspend fun supportsAutoScheduling(
        account: AccountDraft,
        calendar: CalendarCollection
    ): Boolean = error("Der CalDAV-Adapter unterstützt keine Abfrage der Antwortzuständigkeit.")

    /**
     * Unlike most defaults this does not throw: null means no queued delivery is known, and
     * callers must handle that.
     */
    suspend fun queuedReplyDelivery(
        account: AccountDraft,
        operationId: String
    ): CalendarMailDelivery? = null

    // Replays a queued reply mutation through the matching reply operation.
    suspend fun deliverQueuedReply(
        account: AccountDraft,
        mutation: PendingCalendarMutation
    ): CalendarReplyDelivery =
        when (mutation.type) {
            // requireNotNull throws IllegalArgumentException when a queued reply mutation has no
            // answer. This fails the replay before any adapter call is made.
            CalendarMutationType.RESPOND -> respond(
                account,
                mutation.calendar,
                mutation.event,
                requireNotNull(mutation.answer),
                mutation.comment,
                mutation.notifyOrganizer,
                mutation.recurrenceScope
            )

            // This goes through respondToSeriesOccurrence, which by default falls back to respond.
            // An adapter overriding only respond therefore serves both reply types.
            CalendarMutationType.RESPOND_SERIES_OCCURRENCE -> respondToSeriesOccurrence(
                account,
                mutation.calendar,
                mutation.event,
                requireNotNull(mutation.answer),
                mutation.comment,
                mutation.notifyOrganizer
            )

            CalendarMutationType.PROPOSE_TIME -> proposeNewTime(
                account,
                mutation.calendar,
                mutation.event,
                requireNotNull(mutation.answer),
                mutation.proposedStartEpochMillis,
                mutation.proposedEndEpochMillis,
                mutation.comment,
                mutation.recurrenceScope
            )

            else -> error("Not a calendar reply")
        }.let { CalendarReplyDelivery(it) }

    suspend fun planSeriesReply(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
        inclusiveEndUtcMillis: Long?
    ): CalendarSeriesReplyPlan =
        error("Der CalDAV-Adapter unterstützt keine Antworten ab einem Serienvorkommen.")

    suspend fun respond(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
        answer: InvitationAnswer,
        optionalComment: String,
        notifyOrganizer: Boolean,
        recurrenceScope: CalendarRecurrenceScope = CalendarRecurrenceScope.INSTANCE
    ): CalendarEvent =
        error("Das Beantworten vorhandener CalDAV-Termine wird von diesem Adapter noch nicht unterstützt.")

    /**
     * This passes the same CalendarRecurrenceScope value as respond's default, so the comment and
     * notifyOrganizer flag reach respond unchanged.
     */
    suspend fun respondToSeriesOccurrence(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
        answer: InvitationAnswer,
        comment: String,
        notifyOrganizer: Boolean
    ): CalendarEvent =
        respond(
            account,
            calendar,
            event,
            answer,
            comment,
            notifyOrganizer,
            CalendarRecurrenceScope.INSTANCE
        )

    suspend fun proposeNewTime(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
        answer: InvitationAnswer,
        proposedStartEpochMillis: Long,
        proposedEndEpochMillis: Long,
        optionalComment: String,
        recurrenceScope: CalendarRecurrenceScope = CalendarRecurrenceScope.INSTANCE
    ): CalendarEvent =
        error("Zeitvorschläge werden von diesem Adapter noch nicht unterstützt.")
}
