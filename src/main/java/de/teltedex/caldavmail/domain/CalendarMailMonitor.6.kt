/*
 * Holds one lazily built calendar mail monitor and the pure rules for choosing which calendar
 * accounts and mail receipts to process and for applying REPLY and CANCEL mail signals to calendar
 * events. A signal changes an event only after validCalendarSignal accepts it and
 * calendarEventMatches ties it to the same base UID, organizer and, if one is given, recurrence. A
 * cancellation or reply status is replaced only when the incoming sequence and stamp are newer
 * than what the event already stores.
 */
package de.teltedex.caldavmail.domain

private val calendarMailMonitor: CalendarMailMonitor by lazy {
    // Replies to team events go to the team calendar's record through the cloud controller.
    CalendarMailMonitor(platformSecureTextStorage(), defaultCalendarMailGateway(), defaultCalendarEventStore(), { target, organizer, signal ->
        defaultMorgaCloudController().applyTeamCalendarReply(target, organizer, signal)
    })
}

/**
 * Storage names must fit this pattern; any other key is replaced by a hashed name in
 * calendarMailMonitorStorageKey.
 */
private val calendarMailStorageName = Regex("[a-z0-9._-]{1,100}")

fun defaultCalendarMailMonitor(): CalendarMailMonitor = calendarMailMonitor

/**
 * The account key is lowercased first, so a key such as "a.b" becomes "calendar-mail-monitor-a.b"
 * and is used as is. A key containing "@" or a space fails the pattern and switches to the hashed
 * "v2" form.
 */
internal fun calendarMailMonitorStorageKey(account: AccountDraft): String = accountKey(account).lowercase().let {
    "calendar-mail-monitor-$it".let { key -> if (calendarMailStorageName.matches(key)) key else "calendar-mail-v2-monitor-${secureStorageKeyHash(it)}" }
}

fun pendingCalendarMailReceipts(
    state: Set<String>,
    received: Set<String>,
    attemptedAt: Map<String, Long>,
    now: Long
): List<String> {
    // Only ids starting with "S" are eligible. An id is eligible if it was never attempted, if 60
    // seconds or more have passed since its last attempt, or if its attempt time lies in the
    // future.
    val eligible = state.filter { it.startsWith("S") && attemptedAt[it]?.let { time -> now < time || now - time >= 60_000 } != false }
    val receivedFirst = eligible.filter(received::contains)
    val retryFirst = eligible.filterNot(received::contains).sortedBy { attemptedAt[it] ?: Long.MIN_VALUE }
    // Up to 10 received ids come first, then up to 20 retries with the oldest or never-attempted
    // first, then the other received ids, all capped at 20. For example, 15 received and 30
    // retries give 10 received and 10 retries, while 15 received and no retries give all 15.
    return (receivedFirst.take(10) + retryFirst.take(20) + receivedFirst.drop(10).take(10)).take(20)
}

internal fun cancellationCalendarAccounts(
    mail: AccountDraft,
    accounts: List<AccountDraft>,
    cached: List<StoredCalendarEvent>,
    invitation: CalendarInvitationDetails
): List<AccountDraft> {
    // Only accounts with a calendar URL or collections can hold events.
    val calendars = accounts.filter { it.calendarUrl.isNotBlank() || it.calendarCollections.isNotEmpty() }
    // The default account is looked up by the preferred account, then by the mail account itself,
    // then by a shared calendar URL. If none is found, every calendar account is returned.
    val defaultAccount = calendars.firstOrNull { accountKey(it) == mail.defaultNewEventCalendarAccountEmail }
        ?: calendars.firstOrNull { accountKey(it) == accountKey(mail) }
        ?: mail.calendarUrl.takeIf(String::isNotBlank)
            ?.let { url -> calendars.firstOrNull { it.calendarUrl == url } }
        ?: return calendars
    val matchedSources = cached
        .filter { calendarCancellationMatches(mail.emailAddress, it.event, invitation) }
        .map(StoredCalendarEvent::sourceId)
    // Keeps the default account plus any account whose key, followed by the unit separator,
    // prefixes the source id of a cached event that matches this cancellation.
    return calendars.filter { account ->
        accountKey(account) == accountKey(defaultAccount) ||
            matchedSources.any { it.startsWith("${accountKey(account)}\u001f") }
    }
}

/**
 * The stamp must be a UTC basic timestamp. A REPLY is accepted only for events we organize, coming
 * from a single attendee who is the sender and reports their own status. A CANCEL is accepted only
 * from an organizer other than us.
 */
fun validCalendarSignal(ownEmail: String, signal: CalendarMailSignal): Boolean = signal.uid.isNotBlank() &&
    signal.stamp.matches(Regex("[0-9]{8}T[0-9]{6}Z")) && signal.sequence >= 0 &&
    when (signal.method) {
        "REPLY" -> signal.organizer.equals(ownEmail, true) &&
            signal.attendees.singleOrNull()?.equals(signal.sender, true) == true &&
            signal.statuses.keys.any { it.equals(signal.sender, true) }
        "CANCEL" -> signal.sender.equals(signal.organizer, true) && !signal.organizer.equals(ownEmail, true)
        else -> false
    }

fun calendarSignalMatches(event: CalendarEvent, signal: CalendarMailSignal): Boolean =
    calendarEventMatches(event, signal.uid, signal.organizer, signal.recurrenceId, signal.timeZoneId)

/**
 * All-day events with an 8-character date recurrence id are compared in the event's own zone.
 */
fun calendarEventMatches(
    event: CalendarEvent,
    uid: String,
    organizer: String,
    recurrenceId: String,
    timeZoneId: String
): Boolean = calendarBaseUid(event) == uid && event.organizer.equals(organizer, true) &&
    (recurrenceId.isBlank() || calendarRecurrenceMatches(
        event.recurrenceId.orEmpty(),
        event.timeZoneId,
        recurrenceId,
        if (event.allDay && recurrenceId.length == 8) event.timeZoneId else timeZoneId
    ))

fun CalendarInvitationDetails.recurrenceTimeZone(): String = recurrenceTimeZoneId.ifBlank { timeZoneId }

fun calendarCancellationMatches(
    ownEmail: String,
    event: CalendarEvent,
    invitation: CalendarInvitationDetails
): Boolean = invitation.sequence >= event.sequence &&
    event.attendees.any { it.equals(ownEmail, true) } &&
    calendarEventMatches(event, invitation.uid, invitation.organizer, invitation.recurrenceId, invitation.recurrenceTimeZone())

fun applyCalendarSignal(ownEmail: String, event: CalendarEvent, signal: CalendarMailSignal): CalendarEvent {
    if (!validCalendarSignal(ownEmail, signal) || !calendarSignalMatches(event, signal)) return event
    if (signal.method == "CANCEL") {
        if (signal.sequence < event.sequence || event.attendees.none { it.equals(ownEmail, true) }) return event
        val current = event.cancellation
        if (current != null && (current.sequence > signal.sequence || current.sequence == signal.sequence && current.stamp >= signal.stamp)) return event
        return event.copy(cancellation = CalendarCancellation(signal.sequence, signal.stamp, signal.comment))
    }
    if (signal.sequence != event.sequence) return event
    val participant = event.attendees.firstOrNull { it.equals(signal.sender, true) } ?: return event
    // The sequence is zero-padded to 10 digits so that text order follows number order; for
    // example, 10 sorts after 9.
    val revision = "${signal.sequence.toString().padStart(10, '0')}/${signal.stamp}"
    if (event.attendeeResponseRevisions.entries.firstOrNull { it.key.equals(participant, true) }?.value.orEmpty() >= revision) return event
    // Validation guarantees a status keyed by the sender, so this lookup finds one.
    val status = signal.statuses.entries.first { it.key.equals(participant, true) }.value
    // Case variants of the participant are removed before the new entry is added, so each attendee
    // keeps a single entry.
    return event.copy(
        attendeeStatuses = event.attendeeStatuses.filterKeys { !it.equals(participant, true) } + (participant to status),
        attendeeResponseRevisions = event.attendeeResponseRevisions.filterKeys { !it.equals(participant, true) } + (participant to revision)
    )
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("recurrenceTimeZoneOf")
fun recurrenceTimeZone(calendarInvitationDetails: CalendarInvitationDetails): String =
    calendarInvitationDetails.recurrenceTimeZone()

/** The extension form the invitation preview calls; the same match as above. */
@JvmName("calendarEventMatchesOn")
fun CalendarEvent.calendarEventMatches(uid: String, organizer: String, recurrenceId: String, timeZoneId: String): Boolean =
    calendarEventMatches(this, uid, organizer, recurrenceId, timeZoneId)
