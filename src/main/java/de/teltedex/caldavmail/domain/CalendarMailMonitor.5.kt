package de.teltedex.caldavmail.domain

import kotlin.coroutines.cancellation.CancellationException

class CalendarMailMonitor(
    private val gateway: CalendarMailGateway,
    private val store: CalendarEventStore,
    private val listAccounts: suspend () -> List<AccountDraft>
) {
    private val staleCancellationProposals = LinkedHashSet<Triple<String, String, String>>()

    private suspend fun removeCancelledLocked(
        mailAccount: AccountDraft,
        invitation: CalendarInvitationDetails,
        sender: String,
        syncLocalCalendars: Boolean,
        confirmedTarget: CalendarEvent?,
        rememberedLink: CalendarSeriesLink?
    ) {
        require(invitation.method == "CANCEL" && invitation.organizer.isNotBlank())
        require(sender.equals(invitation.organizer, ignoreCase = true)) {
            "Absender und Einladender stimmen nicht überein."
        }
        if (confirmedTarget != null) {
            require(cancellationAssignmentCandidate(mailAccount.emailAddress, confirmedTarget, invitation))
            val accounts = listAccounts()
            val account = accounts.firstOrNull { confirmedTarget.calendarId.startsWith("${accountKey(it)}") }
            checkNotNull(account) { "Das zugehörige Kalenderkonto fehlt." }
            val collections = account.calendarCollections.ifEmpty {
                listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
            }
            val calendar = collections.single { calendarSelectionId(accountKey(account), it.url) == confirmedTarget.calendarId }
            require(calendar.isWritable)
            try {
                gateway.removeConfirmed(account, confirmedTarget, invitation, mailAccount.emailAddress)
            } catch (failure: Exception) {
                if (failure.message == "calendar.cancellation_assignment_changed") {
                    staleCancellationProposals += Triple(
                        confirmedTarget.calendarId,
                        confirmedTarget.resourceId,
                        confirmedTarget.etag
                    )
                    if (staleCancellationProposals.size > 64) {
                        staleCancellationProposals.remove(staleCancellationProposals.first())
                    }
                }
                throw failure
            }
            store.delete(confirmedTarget.calendarId, confirmedTarget, false)
            scheduleCalendarEventReminders()
            return
        }
        if (store.removeLocalCancelled(mailAccount.emailAddress, invitation, syncLocalCalendars)) {
            scheduleCalendarEventReminders()
            val remainsInMorga = store.snapshot().records.any {
                !it.deleted &&
                    it.event.origin != CalendarEventOrigin.MORGA_LOCAL &&
                    calendarCancellationMatches(mailAccount.emailAddress, it.event, invitation)
            }
            if (!remainsInMorga) return
        }

        val accounts = listAccounts()
        val cached = store.snapshot().records.filterNot { it.deleted }
        val targetAccounts = cancellationCalendarAccounts(mailAccount, accounts, cached, invitation)

        // Passende Termine in allen Kalendern der Zielkonten als abgesagt markieren.
        for (account in targetAccounts) {
            val collections = account.calendarCollections.ifEmpty {
                listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
            }
            for (calendar in collections) {
                gateway.find(account, calendar, invitation.uid, invitation.recurrenceId, recurrenceTimeZone(invitation))
                    .filter { calendarCancellationMatches(mailAccount.emailAddress, it, invitation) }
                    .forEach { event ->
                        store.upsert(
                            event.calendarId,
                            event.sourceName,
                            event.copy(
                                cancellation = CalendarCancellation(invitation.sequence, "", invitation.description)
                            ),
                            false
                        )
                    }
            }
        }

        val records = store.snapshot().records.filter {
            !it.deleted &&
                it.event.cancellation != null &&
                calendarCancellationMatches(mailAccount.emailAddress, it.event, invitation)
        }
        if (records.isEmpty()) {
            // Ohne markierte Kopien zuerst über die gemerkte Serienverknüpfung suchen.
            if (rememberedLink != null &&
                invitation.recurrenceId.isNotBlank() &&
                invitation.rawCalendar.isNotBlank() &&
                rememberedLink.matches(accountKey(mailAccount), invitation.uid, invitation.organizer)
            ) {
                val targets = accounts.flatMap { account ->
                    if (resolvedConnectionCredentials(account).calendarUsername != rememberedLink.calendarLogin) {
                        emptyList<Pair<AccountDraft, CalendarCollection>>()
                    } else {
                        account.calendarCollections.ifEmpty {
                            listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
                        }.filter {
                            it.isWritable &&
                                it.url.trimEnd(*charArrayOf()) == rememberedLink.calendarUrl.trimEnd(*charArrayOf())
                        }.map { account to it }
                    }
                }
                val source = targets.singleOrNull()
                if (source != null) {
                    val (account, calendar) = source
                    val target = gateway.find(
                        account,
                        calendar,
                        rememberedLink.targetUid,
                        invitation.recurrenceId,
                        recurrenceTimeZone(invitation)
                    ).singleOrNull { event ->
                        event.resourceId == rememberedLink.resourceUrl &&
                            calendarBaseUid(event) == rememberedLink.targetUid &&
                            event.organizer.equals(rememberedLink.targetOrganizer, ignoreCase = true) &&
                            event.allDay == invitation.allDay &&
                            event.attendees.any { it.equals(mailAccount.emailAddress, ignoreCase = true) } &&
                            calendarMailEtagIdentity(event.etag) != null &&
                            event.recurrenceId?.let {
                                calendarRecurrenceMatches(
                                    it,
                                    event.timeZoneId,
                                    invitation.recurrenceId,
                                    recurrenceTimeZone(invitation)
                                )
                            } == true &&
                            (rememberedLink.invitationUid != rememberedLink.targetUid ||
                                invitation.sequence >= event.sequence)
                    }
                    if (target != null) {
                        gateway.removeRemembered(account, target, invitation, mailAccount.emailAddress)
                        store.delete(target.calendarId, target, false)
                        scheduleCalendarEventReminders()
                        return
                    }
                }
            }

            // Nichts eindeutig gefunden: mögliche Zuordnungen als Vorschläge melden.
            val sources = cached
                .filter { record -> targetAccounts.any { record.sourceId.startsWith("${accountKey(it)}") } }
                .mapTo(HashSet()) { it.sourceId }
            val proposals = if (invitation.recurrenceId.isNotBlank()) {
                val anchor = calendarRecurrenceEpoch(invitation.recurrenceId, recurrenceTimeZone(invitation))
                val from = anchor - 172800000L
                val to = anchor + 172800000L
                val cachedCandidates = store.load(sources, from, to, true)
                    .filter { cancellationAssignmentCandidate(mailAccount.emailAddress, it, invitation) }
                    .filterNot { Triple(it.calendarId, it.resourceId, it.etag) in staleCancellationProposals }
                if (cachedCandidates.isNotEmpty()) {
                    cachedCandidates
                } else {
                    val remote = mutableListOf<CalendarEvent>()
                    for (account in targetAccounts) {
                        val collections = account.calendarCollections.ifEmpty {
                            listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
                        }
                        for (calendar in collections) {
                            if (calendar.isWritable) {
                                remote += gateway.cancellationCandidates(account, calendar, from, to)
                                    .filter { cancellationAssignmentCandidate(mailAccount.emailAddress, it, invitation) }
                            }
                        }
                    }
                    remote
                }.distinctBy { it.calendarId to it.resourceId }
            } else if (invitation.recurrenceRule.isNotBlank()) {
                emptyList()
            } else {
                buildList {
                    for (account in targetAccounts) {
                        val collections = account.calendarCollections.ifEmpty {
                            listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
                        }
                        for (calendar in collections) {
                            if (calendar.isWritable) {
                                addAll(
                                    gateway.standaloneCancellationCandidates(account, calendar, invitation.summary)
                                        .filter { cancellationAssignmentCandidate(mailAccount.emailAddress, it, invitation) }
                                )
                            }
                        }
                    }
                }.distinctBy { it.calendarId to it.resourceId }
            }
            throw CalendarCancellationNotFound(proposals)
        }

        // Jede Kopie einzeln entfernen; der erste Fehler wird nach dem Durchlauf geworfen.
        var removedCopy = false
        var firstFailure: Exception? = null
        records.groupBy { it.sourceId to it.event.resourceId.ifBlank { it.recordId } }.values.forEach { copies ->
            try {
                val record = copies.first()
                if (record.event.origin == CalendarEventOrigin.CALDAV) {
                    val account = accounts.firstOrNull { record.sourceId.startsWith("${accountKey(it)}") }
                        ?: error("Das zugehörige Kalenderkonto fehlt.")
                    gateway.remove(account, record.event, invitation, mailAccount.emailAddress)
                } else if (record.event.origin == CalendarEventOrigin.DEVICE_LOCAL) {
                    val device = defaultDeviceCalendarGateway()
                    require(device.hasPermission()) { "Der Zugriff auf den Gerätekalender fehlt." }
                    val calendar = device.calendars().firstOrNull {
                        calendarSelectionId("@device.local", it.url) == record.sourceId
                    } ?: error("Der Gerätekalender fehlt.")
                    device.delete(calendar, record.event)
                }
                copies.forEach { copy ->
                    store.delete(copy.sourceId, copy.event, copy.event.origin != CalendarEventOrigin.CALDAV)
                    removedCopy = true
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                if (firstFailure == null) {
                    firstFailure = failure
                }
            }
        }
        if (removedCopy) {
            scheduleCalendarEventReminders()
        }
        firstFailure?.let { throw it }
    }

}
