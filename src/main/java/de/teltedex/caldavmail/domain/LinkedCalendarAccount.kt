/*
 * Decides which account answers a calendar invitation, which mail account sends the reply and
 * which CalDAV calendar stores the accepted event. Most functions return a modified copy of an
 * AccountDraft, so callers must keep the returned value. withLinkedInvitationCalendar resolves the
 * target account key first, and invitationResponseAccount then picks a concrete calendar URL from
 * the resulting collections. Discovered DAV endpoints are checked against the mail domain and IMAP
 * host, and local replies go through a CalendarEventStore.
 */
package de.teltedex.caldavmail.domain

fun AccountDraft.usesStratoMailServer(): Boolean =
    provider == AccountProvider.STRATO && imapHost.equals("imap.strato.de", ignoreCase = true)

/**
 * An explicit domain endpoint always wins. Otherwise the fixed Strato calendar URL is used only
 * for Strato accounts on imap.strato.de, and the result is null for any other account.
 */
fun AccountDraft.calDavEndpointForAutoAssignment(domainEndpoint: String?): String? =
    domainEndpoint ?: DavService.CALENDAR.stratoUrl.takeIf { usesStratoMailServer() }

// Falls back to the CalDAV login when it is an e-mail address.
fun AccountDraft.calendarParticipantAddress(): String =
    emailAddress.trim().ifBlank {
        // The login is used only when accountEmailDomain finds a domain in it, so a plain user
        // name like "jdoe" gives an empty string.
        calendarUsername.trim().takeIf { accountEmailDomain(it) != null } ?: ""
    }

fun CalendarEvent.localInvitationAccount(accounts: List<AccountDraft>): AccountDraft? {
    val eventStatus = participationStatus
    // Only local events that have a participation status and an organizer can be traced to a local
    // mailbox.
    if (
        origin != CalendarEventOrigin.MORGA_LOCAL ||
        eventStatus == null ||
        organizer.isBlank()
    ) return null
    // Candidates are mail accounts listed as attendees that are not the organizer; all address
    // checks ignore case.
    val candidates = accounts
        .filter { account ->
            account.supportsMail() &&
                !organizer.equals(account.emailAddress, ignoreCase = true) &&
                attendees.any { attendee ->
                    attendee.equals(account.emailAddress, ignoreCase = true)
                }
        }
    val matchingStatus = candidates.filter { account ->
        attendeeStatuses.any { (address, status) ->
            address.equals(account.emailAddress, ignoreCase = true) && status == eventStatus
        }
    }
    // A candidate whose recorded attendee status equals the event status breaks ties. If that does
    // not leave exactly one account, it falls back to the candidates, and the result is null
    // unless exactly one remains.
    return matchingStatus.singleOrNull() ?: candidates.singleOrNull()
}

fun AccountDraft.invitationReplyMailAccount(
    accounts: List<AccountDraft>,
): AccountDraft? {
    val participantAddress = calendarParticipantAddress()
    if (participantAddress.isBlank()) return null
    // A combined account sends its own replies. A calendar-only account needs exactly one mail
    // account with the participant address, otherwise the result is null.
    if (supportsMail()) return this
    return accounts.singleOrNull { account ->
        account.supportsMail() &&
            account.emailAddress.equals(participantAddress, ignoreCase = true)
    }
}

fun AccountDraft.withCalendarReplyIdentity(
    accounts: List<AccountDraft>,
    notifyOrganizer: Boolean,
): AccountDraft {
    val participantAddress = calendarParticipantAddress()
    check(participantAddress.isNotBlank()) {
        "Die Teilnehmeradresse des Kalenderkontos fehlt."
    }
    // When the organizer is not notified, no mail is sent, so only the identity address is
    // replaced.
    if (!notifyOrganizer) return copy(emailAddress = participantAddress)
    val mailSender = invitationReplyMailAccount(accounts)
    checkNotNull(mailSender) {
        "Zur Teilnehmeradresse fehlt ein passendes E-Mail-Konto."
    }
    // With a separate sender, the result is the mail account carrying this account's calendar URL
    // and resolved DAV login.
    if (mailSender == this) return this
    val davCredentials = resolvedConnectionCredentials()
    return mailSender.copy(
        calendarUrl = calendarUrl,
        calendarUsername = davCredentials.calendarUsername,
        calendarPassword = davCredentials.calendarPassword,
    )
}

fun AccountDraft.calDavAccountLabel(): String =
    calendarUsername
        .trim()
        .takeIf { accountEmailDomain(it) != null }
        ?: Regex("""^https://([A-Za-z0-9.-]+)(?=[:/?#]|$)""", RegexOption.IGNORE_CASE)
            .find(calendarUrl.trim())
            ?.groupValues
            ?.get(1)
        ?: calendarUsername.trim().ifBlank { accountLabel() }

fun AccountDraft.trustsDiscoveredCalDavEndpoint(endpoint: String): Boolean =
    trustsDiscoveredDavEndpoint(endpoint)

// Only HTTPS endpoints on the mail domain, the IMAP host or their subdomains are trusted.
fun AccountDraft.trustsDiscoveredDavEndpoint(endpoint: String): Boolean {
    // matchEntire needs the whole string to be https, with port 443 as the only allowed explicit
    // port.
    val match = Regex(
        """https://([A-Za-z0-9.-]+)(?::443)?(?:[/?#].*)?""",
        RegexOption.IGNORE_CASE,
    ).matchEntire(endpoint) ?: return false
    val host = match.groupValues[1].lowercase()
    val baseDomains = listOfNotNull(
        accountEmailDomain(emailAddress),
        imapHost.lowercase().takeIf { it.isNotBlank() },
    )
    // With mail domain "example.org", "dav.example.org" passes and "notexample.org" fails, because
    // a subdomain match must begin with a dot.
    return baseDomains.any { domain -> host == domain || host.endsWith(".$domain") } ||
        (usesStratoMailServer() && host == "dav.webmail.strato.de")
}

fun AccountDraft?.wasCombinedAccount(): Boolean =
    this != null && supportsMail() && calendarUrl.isNotBlank()

// "@device.local" and "@morga.local" are special target keys; any other key names a linked CalDAV account.
fun AccountDraft.withLinkedInvitationCalendar(accounts: List<AccountDraft>): AccountDraft {
    // For "@device.local" the method rewrites the key and the new-event URL, then calls itself so
    // the later branches handle the new key.
    val targetAccountKey = defaultNewEventCalendarAccountEmail
    if (targetAccountKey == "@device.local") {
        val invitationAccounts = accounts.filter { account ->
            defaultInvitationCalendarUrl.isNotBlank() &&
                account.calendarUrl.isNotBlank() &&
                (
                    account.calendarUrl == defaultInvitationCalendarUrl ||
                        account.calendarCollections.any { it.url == defaultInvitationCalendarUrl }
                    )
        }
        // Prefers this account itself among the owners of the invitation calendar, else exactly
        // one owner.
        val linkedDevice = invitationAccounts.firstOrNull { it.accountKey() == accountKey() }
            ?: invitationAccounts.singleOrNull()
        // A CalDAV account without a matching owner only clears its invitation calendar and keeps
        // "@device.local", so the recursion ends.
        return if (linkedDevice == null && calendarUrl.isNotBlank()) {
            copy(defaultInvitationCalendarUrl = "")
        } else {
            copy(
                defaultNewEventCalendarAccountEmail = linkedDevice?.accountKey() ?: "@morga.local",
                defaultNewEventCalendarUrl = defaultInvitationCalendarUrl.ifBlank {
                    "morga://local"
                },
            ).withLinkedInvitationCalendar(accounts)
        }
    }
    if (targetAccountKey == "@morga.local") {
        return copy(
            calendarUrl = "",
            calendarUsername = "",
            calendarPassword = "",
            calendarCollections = listOf(MorgaLocalCalendar),
            defaultInvitationCalendarUrl = "morga://local",
        )
    }
    // A blank key or this account's own key leaves the calendar settings unchanged.
    if (targetAccountKey.isBlank() || targetAccountKey.equals(accountKey(), ignoreCase = true)) {
        return this
    }
    val linked = accounts.firstOrNull {
        it.accountKey().equals(targetAccountKey, ignoreCase = true) && it.calendarUrl.isNotBlank()
    }
    val linkedCredentials = linked?.resolvedConnectionCredentials()
    // The linked calendar is adopted only when the resolved credentials include a password.
    // Otherwise the calendar is cleared below while the login fields stay. A kept invitation URL
    // must be one of the linked collections, or it falls back to the new-event URL.
    if (linked != null && linkedCredentials != null && linkedCredentials.calendarPassword.isNotBlank()) {
        return copy(
            calendarUrl = linked.calendarUrl,
            calendarUsername = linkedCredentials.calendarUsername,
            calendarPassword = linkedCredentials.calendarPassword,
            calendarCollections = linked.calendarCollections,
            defaultInvitationCalendarUrl = defaultInvitationCalendarUrl.takeIf { url ->
                linked.calendarCollections.any { it.url == url }
            } ?: defaultNewEventCalendarUrl,
        )
    }
    return copy(
        calendarUrl = "",
        calendarCollections = emptyList(),
        defaultInvitationCalendarUrl = "",
    )
}

fun AccountDraft.writableInvitationCalendars(): List<CalendarCollection> =
    calendarCollections.filter { collection -> collection.isWritable }

fun AccountDraft.invitationResponseAccount(
    answer: InvitationAnswer,
    selectedUrl: String,
): AccountDraft? {
    // Declined answers and the local calendar need no target calendar, so the account is returned
    // unchanged.
    if (
        answer == InvitationAnswer.DECLINED ||
        defaultNewEventCalendarAccountEmail == "@morga.local"
    ) return this
    // In ALWAYS_USE_SELECTED mode, the stored invitation calendar, or else the account calendar,
    // overrides selectedUrl.
    val target = if (invitationCalendarMode == InvitationCalendarMode.ALWAYS_USE_SELECTED) {
        defaultInvitationCalendarUrl.ifBlank { calendarUrl }
    } else {
        selectedUrl
    }
    if (target.isBlank()) return null
    // With no known collections, the target cannot be checked and is used as is. Otherwise only a
    // writable collection with exactly that URL counts, or the result is null.
    if (
        invitationCalendarMode == InvitationCalendarMode.ALWAYS_USE_SELECTED &&
        calendarCollections.isEmpty()
    ) return copy(calendarUrl = target)
    return writableInvitationCalendars().firstOrNull { collection ->
        collection.url == target
    }?.let { collection -> copy(calendarUrl = collection.url) }
}

suspend fun saveLocalInvitationResponse(
    calendar: String,
    email: String,
    answer: InvitationAnswer,
    linkedCalendarUrl: String = "morga://local",
    store: CalendarEventStore = defaultCalendarEventStore(),
) {
    // The local marker and a blank URL both map to defaultCalendarFileSourceId. Any other URL is
    // passed on as the calendar id.
    val targetCalendarId = linkedCalendarUrl
        .takeUnless { it == "morga://local" || it.isBlank() }
        ?: defaultCalendarFileSourceId
    store.receiveLocalInvitation(calendar, email, answer, targetCalendarId)
}
