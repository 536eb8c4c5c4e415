/*
 * Watches mail accounts for calendar mail and applies what it finds to stored and remote calendar
 * events. synchronize scans the inbox and extra folders through the gateway and keeps per-folder
 * cursors and unhandled receipts in one encoded string set per account. It then parses each
 * pending receipt and runs process under mutex, dropping the receipt from storage once process
 * reports it handled. removeCancelled is the explicit path for a cancellation. It raises
 * explicitRequests before waiting on the same mutex, and process checks that count through
 * canContinue, so background processing stops early while an explicit removal is in flight.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.update

/**
 * With the default applyTeamReply, replies to team invitations always report unhandled and stay
 * pending; the default listAccounts yields no accounts for removeCancelled.
 */
class CalendarMailMonitor(
    private val storage: SecureTextStorage,
    private val gateway: CalendarMailGateway,
    private val store: CalendarEventStore,
    private val applyTeamReply: suspend (
        TeamInvitationTarget,
        String,
        CalendarMailSignal,
    ) -> Boolean = { _, _, _ -> false },
    private val listAccounts: suspend () -> List<AccountDraft> = { emptyList() },
) {
    // Held while a receipt is processed and during each explicit removal, so those two never
    // change events at the same time.
    private val mutex = Mutex()
    // Serialises whole synchronize runs; attemptsByAccount is only read or changed while this lock
    // is held.
    private val scanMutex = Mutex()
    // Number of removeCancelled calls currently running or waiting; process treats any value above
    // zero as a request to stop.
    private val explicitRequests = MutableStateFlow(0)
    // Keys are calendarId, resourceId and etag of targets whose assignment was reported changed;
    // the linked set keeps insertion order so the oldest can be evicted.
    private val staleCancellationProposals = linkedSetOf<Triple<String, String, String>>()
    // Per storage key, maps each stored receipt to the epoch millis of its last processing
    // attempt, which pendingCalendarMailReceipts uses when choosing what to retry.
    private val attemptsByAccount = mutableMapOf<String, MutableMap<String, Long>>()

    /**
     * Selects the mail accounts to check, scans their folders for calendar mail receipts
     * and processes each pending receipt under [mutex]. Stops as soon as [canContinue]
     * returns false.
     */
    suspend fun synchronize(
        accounts: List<AccountDraft>,
        preferences: MailPreferences,
        mailAccountKey: String?,
        scheduledOnly: Boolean,
        canContinue: suspend () -> Boolean,
    ) {
        scanMutex.withLock {
            val mailAccounts = accounts.filter { supportsMail(it) }
            // Attempts are pruned against every mail-capable account, not only the filtered ones,
            // so a key-restricted or scheduled-only run keeps other accounts' history.
            attemptsByAccount.keys.retainAll(mailAccounts.mapTo(HashSet()) { calendarMailMonitorStorageKey(it) })
            mailAccounts
                .filter { account ->
                    (mailAccountKey == null || accountKey(account) == mailAccountKey) &&
                        (!scheduledOnly || hasScheduledMailSync(account))
                }
                .forEach { account ->
                    if (!canContinue()) return@withLock
                    val storageKey = calendarMailMonitorStorageKey(account)
                    // Stored entries: "C<folder>\n<cursor>" per folder and "S<sender>\n<raw>" per signal.
                    var existing: Set<String> = storage.read(storageKey)
                        ?.let { StorageCodec.decodeStringSet(it) }
                        ?: emptySet()
                    val inbox = inboxFolderId(account)
                    // The inbox is always scanned first, followed by the folders configured for
                    // this account.
                    val folderIds = listOf(inbox) + additionalCalendarMailFolderIds(
                        preferences.calendarMailFolders[accountKey(account)].orEmpty(),
                        inbox,
                    )
                    val received = linkedSetOf<String>()
                    folderIds.forEach { folderId ->
                        if (!canContinue()) return@withLock
                        // The trailing newline keeps folder "A" from matching the cursor entry of
                        // folder "AB".
                        val prefix = "C$folderId\n"
                        val cursorEntry = existing.firstOrNull { it.startsWith(prefix) }
                        try {
                            // Without a stored cursor the scan starts from an empty cursor.
                            val page = gateway.scan(account, folderId, cursorEntry?.removePrefix(prefix).orEmpty())
                            // Checked after the network call and before any write, so an
                            // interrupted run does not persist a new cursor.
                            if (!canContinue()) return@withLock
                            // Each signal's two parts are joined by a newline behind an "S"; the
                            // split at the first newline further down reverses this.
                            val pageReceipts = page.signals.map { (uid, title) -> "S$uid\n$title" }
                            // The old cursor entry is swapped for the new one; because this is a
                            // set, a receipt already stored is not duplicated.
                            val updated = existing
                                .let { values -> cursorEntry?.let(values::minus) ?: values }
                                .plus("$prefix${page.cursor}")
                                .plus(pageReceipts)
                            if (updated != existing) {
                                storage.write(storageKey, StorageCodec.encodeStringSet(updated))
                            }
                            // Only receipts new to storage count as received; since existing is
                            // updated per folder, a receipt seen in two folders is counted once.
                            received += pageReceipts.filterNot(existing::contains)
                            existing = updated
                        } catch (cancelled: CancellationException) {
                            // Cancellation is rethrown so the generic catch below does not swallow
                            // coroutine cancellation.
                            throw cancelled
                        } catch (e: Exception) {
                            // A folder that fails is skipped; the remaining folders are still scanned.
                        }
                    }
                    val now = currentMorgaEpochMillis()
                    val accountAttempts = attemptsByAccount.getOrPut(storageKey) { mutableMapOf() }
                    // Attempt times are kept only for receipts still stored, so removed receipts
                    // do not accumulate.
                    accountAttempts.keys.retainAll(existing)
                    val pending = pendingCalendarMailReceipts(existing, received, accountAttempts, now)
                    for (receipt in pending) {
                        if (!canContinue()) return@withLock
                        // The attempt is stamped before processing, so receipts that fail or stay
                        // unhandled still carry a retry time.
                        accountAttempts[receipt] = now
                        try {
                            // substring(1, separator) skips the leading "S"; everything after the
                            // first newline is the second part.
                            val separator = receipt.indexOf('\n')
                            val signal = gateway.parse(
                                receipt.substring(1, separator),
                                receipt.substring(separator + 1),
                            )
                            // The combined check lets an explicit removal waiting for the mutex
                            // interrupt this receipt, which then reports unhandled and remains
                            // stored.
                            val handled = mutex.withLock {
                                process(
                                    mailAccount = account,
                                    accounts = accounts,
                                    signal = signal,
                                    canContinue = { explicitRequests.value == 0 && canContinue() },
                                )
                            }
                            // An unhandled receipt keeps its stored entry and its attempt time for
                            // a later run.
                            if (!handled) continue
                            // Checked before the write so an interrupted run leaves the receipt
                            // stored.
                            if (!canContinue()) return@withLock
                            val next = existing - receipt
                            storage.write(storageKey, StorageCodec.encodeStringSet(next))
                            existing = next
                            accountAttempts.remove(receipt)
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (e: Exception) {
                            // A receipt that fails is skipped; it stays in the stored set.
                        }
                    }
                    // Accounts without outstanding attempts are removed so the map only holds
                    // accounts with retries pending.
                    if (accountAttempts.isEmpty()) {
                        attemptsByAccount.remove(storageKey)
                    }
                }
        }
    }

    // Applies an incoming calendar mail signal to stored and remote events and reports whether it was fully handled.
    private suspend fun process(
        mailAccount: AccountDraft,
        accounts: List<AccountDraft>,
        signal: CalendarMailSignal,
        canContinue: suspend () -> Boolean,
    ): Boolean {
        // Returning false keeps the receipt stored for a later run.
        if (!canContinue()) return false
        // Invalid signals report handled, so synchronize deletes them instead of retrying forever.
        if (!validCalendarSignal(mailAccount.emailAddress, signal)) return true
        if (signal.method == "REPLY") {
            val target = teamInvitationTarget(signal.uid)
            if (target != null) {
                // Replies to team invitations are handled only by applyTeamReply; its result alone
                // decides whether the receipt is dropped.
                return applyTeamReply(target, mailAccount.emailAddress, signal)
            }
        }
        // Reminders are rescheduled here only when a local occurrence changed and the signal is a
        // cancellation.
        if (store.applyToUnstoredLocalOccurrence(mailAccount.emailAddress, signal, true) && signal.method == "CANCEL") {
            scheduleCalendarEventReminders()
        }

        val cached = store.snapshot().records.filter { !it.deleted && calendarSignalMatches(it.event, signal) }
        var cancellationChanged = false
        cached.forEach { record ->
            val updated = applyCalendarSignal(mailAccount.emailAddress, record.event, signal)
            if (updated != record.event) {
                /**
                 * The last argument is true for every event that did not come from CalDAV.
                 */
                store.applyMailSignal(
                    mailAccount.emailAddress,
                    record.event,
                    signal,
                    record.event.origin != CalendarEventOrigin.CALDAV,
                )
                cancellationChanged = cancellationChanged || updated.cancellation != record.event.cancellation
            }
        }
        if (cancellationChanged) {
            scheduleCalendarEventReminders()
            // The flag is reset because it is reused to track cancellation changes in the merge
            // loop below.
            cancellationChanged = false
        }

        val found = mutableListOf<Pair<AccountDraft, CalendarEvent>>()
        var queryFailed = false
        // Only accounts with a calendar URL or collections are queried; without collections the
        // calendar URL acts as one collection.
        accounts.filter { it.calendarUrl.isNotBlank() || it.calendarCollections.isNotEmpty() }.forEach { account ->
            val calendars = account.calendarCollections.ifEmpty {
                listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
            }
            calendars.forEach { calendar ->
                if (!canContinue()) return false
                try {
                    gateway.find(account, calendar, signal.uid, signal.recurrenceId, signal.timeZoneId).forEach { event ->
                        if (calendarSignalMatches(event, signal)) {
                            found += account to event
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // One failing calendar does not stop the others, but the receipt will be
                    // reported unhandled at the end.
                    queryFailed = true
                }
            }
        }

        if (!canContinue()) return false
        if (signal.method == "REPLY") {
            val known = found.map { it.second } + cached.map { it.event }
            // A reply stays pending while no known event has reached its sequence; for example a
            // reply with sequence 3 against events with sequences 1 and 2 returns false.
            if (known.none { it.sequence >= signal.sequence }) return false
        }

        (found.map { it.second } + cached.map { it.event }).distinctBy { it.calendarId to it.uid }.forEach { event ->
            val previous = cached.firstOrNull {
                it.sourceId == event.calendarId && it.event.uid == event.uid
            }?.event
            val merged = mergeCalendarEventFromSource(previous, event)
            val updated = applyCalendarSignal(mailAccount.emailAddress, merged, signal)
            // Events not yet stored are inserted with the signal already applied; stored ones are
            // only updated when the signal changes the merged event.
            if (previous == null) {
                store.upsert(event.calendarId, event.sourceName, updated, event.origin != CalendarEventOrigin.CALDAV)
            } else if (updated != merged) {
                store.applyMailSignal(
                    mailAccount.emailAddress,
                    merged,
                    signal,
                    event.origin != CalendarEventOrigin.CALDAV,
                )
            }
            if (updated.cancellation != merged.cancellation) {
                cancellationChanged = true
            }
        }

        // Stored events belong to the account whose key, followed by a unit separator, prefixes the source id.
        val remote = (found + cached.mapNotNull { record ->
            accounts.firstOrNull { record.sourceId.startsWith(accountKey(it) + "\u001f") }?.let { it to record.event }
        }).filter { (_, event) ->
            event.resourceId.isNotBlank() && if (signal.method == "CANCEL") {
                signal.sequence >= event.sequence &&
                    event.attendees.any { it.equals(mailAccount.emailAddress, ignoreCase = true) }
            } else {
                signal.sequence == event.sequence &&
                    event.attendees.any { it.equals(signal.sender, ignoreCase = true) }
            }
        }.distinctBy { accountKey(it.first) to it.second.resourceId }
        if (cancellationChanged) {
            scheduleCalendarEventReminders()
        }

        remote.forEach { (account, event) ->
            if (!canContinue()) return false
            // Failures here are not caught, so they propagate to synchronize, which keeps the
            // receipt.
            gateway.apply(account, event, signal)
        }
        // Handled means no query failed and at least one event was found or cached; a signal that
        // matches nothing stays pending.
        return !queryFailed && (found.isNotEmpty() || cached.isNotEmpty())
    }

    /*
     * Counts an explicit request, runs the removal under the mutex and
     * then releases the count again, also when the removal fails.
     */
    suspend fun removeCancelled(
        mailAccount: AccountDraft,
        invitation: CalendarInvitationDetails,
        sender: String,
        syncLocalCalendars: Boolean,
        confirmedTarget: CalendarEvent? = null,
        rememberedLink: CalendarSeriesLink? = null
    ) {
        // The count rises before waiting on the mutex, so a running background process sees it and
        // stops at its next check.
        explicitRequests.update { it + 1 }
        try {
            mutex.withLock {
                removeCancelledLocked(
                    mailAccount = mailAccount,
                    invitation = invitation,
                    sender = sender,
                    syncLocalCalendars = syncLocalCalendars,
                    confirmedTarget = confirmedTarget,
                    rememberedLink = rememberedLink
                )
            }
        } finally {
            explicitRequests.update { it - 1 }
        }
    }

    // Tries three strategies in order: a confirmed target, local removal with remote cancellation
    // marking, and a remembered series link. If nothing matches uniquely it throws
    // CalendarCancellationNotFound with proposals.
    private suspend fun removeCancelledLocked(
        mailAccount: AccountDraft,
        invitation: CalendarInvitationDetails,
        sender: String,
        syncLocalCalendars: Boolean,
        confirmedTarget: CalendarEvent?,
        rememberedLink: CalendarSeriesLink?
    ) {
        // Only cancellations with an organizer are accepted, and the sender must equal that
        // organizer ignoring case; otherwise require throws.
        require(invitation.method == "CANCEL" && invitation.organizer.isNotBlank())
        require(sender.equals(invitation.organizer, ignoreCase = true)) {
            "Absender und Einladender stimmen nicht überein."
        }
        if (confirmedTarget != null) {
            require(cancellationAssignmentCandidate(mailAccount.emailAddress, confirmedTarget, invitation))
            val accounts = listAccounts()
            // The owning account is found because calendar ids start with the account key followed
            // by the unit separator.
            val account = accounts.firstOrNull { confirmedTarget.calendarId.startsWith("${accountKey(it)}\u001f") }
            checkNotNull(account) { "Das zugehörige Kalenderkonto fehlt." }
            val collections = account.calendarCollections.ifEmpty {
                listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
            }
            // single throws unless exactly one collection maps to the target's calendar id, and
            // that collection must be writable.
            val calendar = collections.single { calendarSelectionId(accountKey(account), it.url) == confirmedTarget.calendarId }
            require(calendar.isWritable)
            try {
                gateway.removeConfirmed(account, confirmedTarget, invitation, mailAccount.emailAddress)
            } catch (failure: Exception) {
                if (failure.message == "calendar.cancellation_assignment_changed") {
                    // A changed assignment is remembered by calendar, resource and etag so the
                    // same outdated proposal is filtered out of later proposal lists; the failure
                    // is still rethrown.
                    staleCancellationProposals += Triple(
                        confirmedTarget.calendarId,
                        confirmedTarget.resourceId,
                        confirmedTarget.etag
                    )
                    // Capped at 64 entries by evicting the earliest inserted one.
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
        // After a local removal the method ends unless a matching non-MORGA_LOCAL record remains
        // that still needs remote handling.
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
                // Errors from find are not caught, so one unreachable calendar aborts the removal.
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

        // Only cancelled records that match the invitation are taken as copies to remove.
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
                // Candidate calendars belong to accounts whose calendar login equals the
                // remembered one and must be writable with the remembered URL.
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
                // The remembered link is used only when exactly one calendar qualifies.
                val source = targets.singleOrNull()
                if (source != null) {
                    val (account, calendar) = source
                    // The target must be the single event matching the remembered resource, uid,
                    // organizer, all-day flag, attendee, etag identity and recurrence. The
                    // sequence check applies only when the invitation uid equals the target uid.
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
                        // The event is removed remotely first and deleted from the store only
                        // after that succeeds.
                        gateway.removeRemembered(account, target, invitation, mailAccount.emailAddress)
                        store.delete(target.calendarId, target, false)
                        scheduleCalendarEventReminders()
                        return
                    }
                }
            }

            // Nichts eindeutig gefunden: mögliche Zuordnungen als Vorschläge melden.
            val sources = cached
                .filter { record -> targetAccounts.any { record.sourceId.startsWith("${accountKey(it)}\u001f") } }
                .mapTo(HashSet()) { it.sourceId }
            val proposals = if (invitation.recurrenceId.isNotBlank()) {
                val anchor = calendarRecurrenceEpoch(invitation.recurrenceId, recurrenceTimeZone(invitation))
                // The window spans 172800000 ms, which is 48 hours, on each side of the cancelled
                // occurrence.
                val from = anchor - 172800000L
                val to = anchor + 172800000L
                // Cached candidates are used when present; writable remote calendars are queried
                // only when the cache yields none.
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
                // A series cancellation without a recurrence id gets no proposals.
                emptyList()
            } else {
                // A single cancelled event is matched against writable calendars by its summary.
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
            // Thrown even when the proposal list is empty.
            throw CalendarCancellationNotFound(proposals)
        }

        // Jede Kopie einzeln entfernen; der erste Fehler wird nach dem Durchlauf geworfen.
        var removedCopy = false
        var firstFailure: Exception? = null
        // Copies sharing a source and resource, or a record id when the resource is blank, are
        // removed remotely once and then all deleted from the store.
        records.groupBy { it.sourceId to it.event.resourceId.ifBlank { it.recordId } }.values.forEach { copies ->
            try {
                val record = copies.first()
                // CalDAV copies are removed on the server and device-local copies in the device
                // calendar; other origins are only deleted from the store.
                if (record.event.origin == CalendarEventOrigin.CALDAV) {
                    val account = accounts.firstOrNull { record.sourceId.startsWith("${accountKey(it)}\u001f") }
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
                // Only the first failure is kept; later groups are still attempted.
                if (firstFailure == null) {
                    firstFailure = failure
                }
            }
        }
        // Reminders are rescheduled before any failure is thrown, so successful deletions still
        // take effect.
        if (removedCopy) {
            scheduleCalendarEventReminders()
        }
        firstFailure?.let { throw it }
    }
}
