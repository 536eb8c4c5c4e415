/*
 * Adapts the AccountCalendarEventReader contract to the JVM CalDAV code. Most methods switch to
 * Dispatchers.IO, check that the target collection is visible or writable, and then pass the
 * account and collection to JvmCalDav. Invitation answers take a different path: respond,
 * respondToSeriesOccurrence and proposeNewTime pack their arguments into a PendingCalendarMutation
 * with a fresh record id and send it through deliverQueuedCalDavReply, the same function
 * deliverQueuedReply uses for a mutation built elsewhere. The methods that find, create, replace
 * and delete original resources forward to top-level CalDAV helpers, using protocol settings
 * derived from the account, and the class keeps no fields of its own.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JvmAccountCalendarEventReader : AccountCalendarEventReader {
    /**
     * Runs on Dispatchers.IO with no capability check, unlike loadForPublication, and passes the
     * range bounds to JvmCalDav.loadMonth exactly as given.
     */
    override suspend fun load(
        account: AccountDraft,
        calendar: CalendarCollection,
        fromEpochMillis: Long,
        toEpochMillis: Long,
    ): List<CalendarEvent> = withContext(Dispatchers.IO) {
        val settings = account.toProtocolSettings()
        JvmCalDav.loadMonth(account, calendar, fromEpochMillis, toEpochMillis)
    }

    override suspend fun loadForPublication(
        account: AccountDraft,
        calendar: CalendarCollection,
        from: Long,
        to: Long
    ): List<CalendarEvent> = withContext(Dispatchers.IO) {
        // Unlike the other checks, this one has no message, so a failure carries Kotlin's default
        // "Check failed." text. The collection must be visible.
        check(calendar.isVisible)
        val settings = account.toProtocolSettings()
        JvmCalDav.loadPublicationInterval(account, calendar, from, to)
    }

    override suspend fun importCalendarFile(
        account: AccountDraft,
        calendar: CalendarCollection,
        text: String,
        expectedUid: String?,
    ): CalendarFileImportResult = withContext(Dispatchers.IO) {
        // check builds the German message only on failure and throws IllegalStateException inside
        // withContext, so the caller's coroutine gets the exception before
        // JvmCalDav.importCalendarFile is reached.
        check(calendar.isWritable) { "Diese Kollektion erlaubt keinen Kalenderimport." }
        val settings = account.toProtocolSettings()
        JvmCalDav.importCalendarFile(account, calendar, text, expectedUid)
    }

    override suspend fun replaceCalendarFile(
        account: AccountDraft,
        calendar: CalendarCollection,
        text: String,
        expectedUid: String,
        expectedVersion: String,
    ): CalendarFileImportResult = withContext(Dispatchers.IO) {
        // Here expectedUid and expectedVersion are both non-null, unlike the optional expectedUid
        // of importCalendarFile, so every replacement names the item and version it expects to
        // overwrite.
        check(calendar.isWritable) {
            "Die Kollektion unterstützt keinen sicheren Kalenderaustausch."
        }
        val settings = account.toProtocolSettings()
        JvmCalDav.replaceCalendarFile(account, calendar, text, expectedUid, expectedVersion)
    }

    override suspend fun create(
        account: AccountDraft,
        calendar: CalendarCollection,
        title: String,
        location: String,
        startEpochMillis: Long,
        endEpochMillis: Long,
    ): CalendarEvent = withContext(Dispatchers.IO) {
        check(calendar.isWritable) { "Diese Kollektion erlaubt keine neuen Termine." }
        val settings = account.toProtocolSettings()
        // Title and location are cleaned with the same limit of 160 and with forbidControls =
        // false, and the German labels are passed along to cleanEventProperty.
        val cleanTitle = title.cleanEventProperty("Titel", 160, forbidControls = false)
        val cleanLocation = location.cleanEventProperty("Ort", 160, forbidControls = false)
        // The cleaned values are what the server gets and what comes back in the event.
        JvmCalDav.create(account, calendar, cleanTitle, cleanLocation, startEpochMillis, endEpochMillis)
    }

    override suspend fun save(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
    ): CalendarEvent = withContext(Dispatchers.IO)  {
        check(calendar.isWritable) { "Diese Kollektion erlaubt keine Bearbeitung." }
        val settings = account.toProtocolSettings()
        JvmCalDav.save(account, calendar, event)
    }

    override suspend fun delete(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
    ) {
        // The writability check runs inside the IO context. Only the event reaches
        // JvmCalDav.delete, so the calendar argument is used here for nothing but the check.
        withContext(Dispatchers.IO)  {
            check(calendar.isWritable) { "Diese Kollektion erlaubt kein Löschen." }
            JvmCalDav.delete(account, event)
        }
    }

    /**
     * Unlike load and the other JvmCalDav wrappers, this method does not call withContext itself.
     * No recurrenceScope is given, so the mutation keeps the PendingCalendarMutation default for
     * that field.
     */
    override suspend fun respondToSeriesOccurrence(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
        answer: InvitationAnswer,
        comment: String,
        notifyOrganizer: Boolean,
    ): CalendarEvent {
        val settings = account.toProtocolSettings()
        // The mutation stores both the calendar argument and, as sourceId, the event's own
        // calendarId.
        val mutation = PendingCalendarMutation(
            id = newCalendarRecordId(),
            type = CalendarMutationType.RESPOND_SERIES_OCCURRENCE,
            accountEmail = account.emailAddress,
            calendar = calendar,
            sourceId = event.calendarId,
            event = event,
            answer = answer,
            comment = comment,
            notifyOrganizer = notifyOrganizer,
        )
        // Only the event from the returned CalendarReplyDelivery goes back to the caller, and the
        // rest of the delivery is dropped.
        return deliverQueuedCalDavReply(settings, account, mutation).event
    }

    /**
     * Follows the same path as respondToSeriesOccurrence but uses type RESPOND and passes the
     * caller's recurrenceScope into the mutation.
     */
    override suspend fun respond(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
        answer: InvitationAnswer,
        optionalComment: String,
        notifyOrganizer: Boolean,
        recurrenceScope: CalendarRecurrenceScope,
    ): CalendarEvent {
        val settings = account.toProtocolSettings()
        val mutation = PendingCalendarMutation(
            id = newCalendarRecordId(),
            type = CalendarMutationType.RESPOND,
            accountEmail = account.emailAddress,
            calendar = calendar,
            sourceId = event.calendarId,
            event = event,
            answer = answer,
            comment = optionalComment,
            notifyOrganizer = notifyOrganizer,
            recurrenceScope = recurrenceScope,
        )
        return deliverQueuedCalDavReply(settings, account, mutation).event
    }

    /**
     * notifyOrganizer is not set here, so the mutation keeps its default. The proposed start and
     * end are stored as given, and nothing here checks that the start comes before the end.
     */
    override suspend fun proposeNewTime(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
        answer: InvitationAnswer,
        proposedStartEpochMillis: Long,
        proposedEndEpochMillis: Long,
        optionalComment: String,
        recurrenceScope: CalendarRecurrenceScope,
    ): CalendarEvent {
        val settings = account.toProtocolSettings()
        val mutation = PendingCalendarMutation(
            id = newCalendarRecordId(),
            type = CalendarMutationType.PROPOSE_TIME,
            accountEmail = account.emailAddress,
            calendar = calendar,
            sourceId = event.calendarId,
            event = event,
            answer = answer,
            comment = optionalComment,
            recurrenceScope = recurrenceScope,
            proposedStartEpochMillis = proposedStartEpochMillis,
            proposedEndEpochMillis = proposedEndEpochMillis,
        )
        return deliverQueuedCalDavReply(settings, account, mutation).event
    }

    /**
     * Looks the operationId up through calendarReplyDelivery against the outbox from
     * defaultMailOutbox(), and its nullable result is passed straight through, with no dispatcher
     * switch.
     */
    override suspend fun queuedReplyDelivery(
        account: AccountDraft,
        operationId: String,
    ): CalendarMailDelivery? = calendarReplyDelivery(
        mailStore = defaultMailOutbox(),
        account = account,
        operationId = operationId,
    )

    /**
     * Sends a mutation supplied by the caller down the same deliverQueuedCalDavReply path as the
     * three answer methods above, and returns the whole delivery rather than just its event.
     */
    override suspend fun deliverQueuedReply(
        account: AccountDraft,
        mutation: PendingCalendarMutation,
    ): CalendarReplyDelivery = deliverQueuedCalDavReply(
        settings = account.toProtocolSettings(),
        account = account,
        mutation = mutation,
    )

    /**
     * No visibility or writability check is made before reading the principal identity.
     */
    override suspend fun loadPrincipalIdentity(
        account: AccountDraft,
        calendar: CalendarCollection,
    ): CalendarPrincipalIdentity = withContext(Dispatchers.IO) {
        JvmCalDav.loadPrincipalIdentity(account, calendar)
    }

    override suspend fun readOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        resourceUrl: String,
        interpretationTimeZone: String,
    ): CalDavResource = withContext(Dispatchers.IO) {
        JvmCalDav.readOriginalResource(account, calendar, resourceUrl, interpretationTimeZone)
    }

    /**
     * This overload fixes participationReply to false, while the overload below lets the caller
     * choose it. The time zone is passed to the helper under its parameter name context.
     */
    override suspend fun replaceOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        expected: CalDavResource,
        replacement: String,
        interpretationTimeZone: String,
    ): CalDavResource = replaceCalDavOriginalResource(
        settings = account.toProtocolSettings(),
        calendar = calendar,
        expected = expected,
        replacement = replacement,
        context = interpretationTimeZone,
        participationReply = false,
    )

    override suspend fun replaceOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        expected: CalDavResource,
        replacement: String,
        interpretationTimeZone: String,
        participationReply: Boolean,
    ): CalDavResource = replaceCalDavOriginalResource(
        settings = account.toProtocolSettings(),
        calendar = calendar,
        expected = expected,
        replacement = replacement,
        context = interpretationTimeZone,
        participationReply = participationReply,
    )

    override suspend fun supportsAutoScheduling(
        account: AccountDraft,
        calendar: CalendarCollection,
    ): Boolean = calDavSupportsAutoScheduling(
        settings = account.toProtocolSettings(),
        calendar = calendar,
    )

    /**
     * Only the collection's url is passed here, whereas the create, replace and delete helpers
     * receive the whole CalendarCollection. A null result passes straight through to the caller.
     */
    override suspend fun findOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        resourceUrl: String,
        interpretationTimeZone: String,
    ): CalDavResource? = findCalDavOriginalResource(
        settings = account.toProtocolSettings(),
        calendar = calendar.url,
        resource = resourceUrl,
        context = interpretationTimeZone,
    )

    /**
     * beforeCreate is handed to the helper without being called here, so the helper decides
     * whether and when it runs.
     */
    override suspend fun createOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        resourceUrl: String,
        proposal: String,
        interpretationTimeZone: String,
        beforeCreate: suspend () -> Unit,
    ): CalDavResource = createCalDavOriginalResource(
        settings = account.toProtocolSettings(),
        calendar = calendar,
        resource = resourceUrl,
        proposal = proposal,
        context = interpretationTimeZone,
        beforeCreate = beforeCreate,
    )

    /**
     * beforeDelete is handed on in the same way, and the block body makes this method return Unit
     * whatever the helper yields.
     */
    override suspend fun deleteOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        expected: CalDavResource,
        interpretationTimeZone: String,
        beforeDelete: suspend () -> Unit,
    ) {
        deleteCalDavOriginalResource(
            settings = account.toProtocolSettings(),
            calendar = calendar,
            expected = expected,
            context = interpretationTimeZone,
            beforeDelete = beforeDelete,
        )
    }

    override suspend fun loadResourceInventory(
        account: AccountDraft,
        calendar: CalendarCollection,
    ): List<CalDavResource> = withContext(Dispatchers.IO) {
        // This uses the same message-less visibility check as loadForPublication, so a hidden
        // collection throws before any resource is listed.
        check(calendar.isVisible)
        JvmCalDav.loadEveryCalendarFileResource(account, calendar)
    }

    override suspend fun findOccurrence(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
    ): CalendarEvent? = withContext(Dispatchers.IO) {
        // Although this only looks up an occurrence, it requires a writable collection, so a
        // read-only collection fails here with IllegalStateException.
        check(calendar.isWritable) {
            "Diese Kollektion bietet keine sichere Terminbeantwortung."
        }
        JvmCalDav.findCalendarFileOccurrence(account, calendar, event)
    }

    override suspend fun planSeriesReply(account: AccountDraft, calendar: CalendarCollection, event: CalendarEvent, inclusiveEndUtcMillis: Long?): CalendarSeriesReplyPlan = withContext(Dispatchers.IO) {
        // Planning also requires a writable collection. A null inclusiveEndUtcMillis is passed to
        // JvmCalDav unchanged.
        check(calendar.isWritable) {
            "Diese Kollektion bietet keine sichere Seriensplittung."
        }
        JvmCalDav.planCalendarFileSeriesReply(account, calendar, event, inclusiveEndUtcMillis)
    }

    /**
     * Export runs with no capability check on the collection.
     */
    override suspend fun exportCalendar(account: AccountDraft, calendar: CalendarCollection): CalendarFileExport = withContext(Dispatchers.IO) {
        JvmCalDav.exportCalendar(account, calendar)
    }

    /**
     * Neither a collection nor a capability check is involved. The expected and proposed events go
     * to JvmCalDav.editGridOccurrence as they are.
     */
    override suspend fun editGridOccurrence(account: AccountDraft, expected: CalendarEvent, proposal: CalendarEvent): CalendarEvent = withContext(Dispatchers.IO) {
        JvmCalDav.editGridOccurrence(account, expected, proposal)
    }

    /**
     * No writability check is made on the target collection here. fingerprint and copyOperationId
     * may both be null and are forwarded unchanged, and so is the nullable String result.
     */
    override suspend fun moveSeries(account: AccountDraft, target: CalendarCollection, event: CalendarEvent, fingerprint: ByteArray?, copyOperationId: String?): String? = withContext(Dispatchers.IO) {
        JvmCalDav.moveSeries(account, target, event, fingerprint, copyOperationId)
    }

    /**
     * Returns a ByteArray, the same type moveSeries accepts as its fingerprint argument.
     */
    override suspend fun seriesMoveFingerprint(account: AccountDraft, event: CalendarEvent): ByteArray = withContext(Dispatchers.IO) {
        JvmCalDav.seriesMoveFingerprint(account, event)
    }
}
