/*
 * Splits a discovered account draft that carries both mail and a CalDAV connection into a mail
 * draft and a separate calendar-only draft. A draft without mail, without a calendar URL or
 * without collections comes back unchanged with no calendar. Otherwise the calendar is either an
 * already stored account with the same URL and effective calendar user, or a new calendar-only
 * copy of the mail draft. The mail draft keeps a CalDAV connection only if its stored predecessor
 * had one, and its invitation and new-event targets point at the calendar's first writable
 * collection unless the draft already names a target. The second value is non-null only when a new
 * calendar account has to be stored.
 */
package de.teltedex.caldavmail.domain

/*
 * Moved out of LinkedCalendarAccount.kt verbatim so the account store (and with it secure storage)
 * compiles before the rest of that calendar file does. The calendar row's own key goes in
 * accountId, which accountKey() reads; AccountDraft has no key, note, headers, label or tags.
 */

fun splitDiscoveredCalendarAccount(
    mail: AccountDraft,
    accounts: List<AccountDraft>,
): Pair<AccountDraft, AccountDraft?> {
    if (
        !mail.supportsMail() ||
        mail.calendarUrl.isBlank() ||
        mail.calendarCollections.isEmpty()
    ) return mail to null

    val previousMail = accounts.firstOrNull { account ->
        account.supportsMail() &&
            account.accountKey().equals(mail.accountKey(), ignoreCase = true)
    }
    // The URL must match exactly, while the user names match ignoring case, each falling back to
    // the mail login when the calendar user is blank. A stored calendarUsername "" with username
    // "Ann" therefore matches a draft calendarUsername "ann".
    val existingCalendar = accounts.firstOrNull { account ->
        account.calendarUrl == mail.calendarUrl &&
            account.calendarUsername.ifBlank { account.username }
                .equals(mail.calendarUsername.ifBlank { mail.username }, ignoreCase = true)
    }
    // This accountId replaces the accountKey() that asCalendarAccount() put there, so the key also
    // depends on the hashed URL and calendar user.
    val calendar = existingCalendar ?: mail.asCalendarAccount().copy(
        accountId = "calendar:${mail.accountKey()}:" +
            secureStorageKeyHash("${mail.calendarUrl}|${mail.calendarUsername}"),
    )
    val defaultCalendar = calendar.calendarCollections.firstOrNull { it.isWritable }
    // An empty collection list falls back to the calendar's own URL. Collections that are all
    // read-only give "", which later selects the fixed fallback target.
    val defaultCalendarUrl = defaultCalendar?.url
        ?: if (calendar.calendarCollections.isEmpty()) calendar.calendarUrl else ""
    // A non-blank new-event URL on the incoming draft counts as a manual choice, and then all
    // three target fields keep the draft's values.
    val hasManualInvitationTarget = mail.defaultNewEventCalendarUrl.isNotBlank()
    // Without a predecessor that had a calendar URL, the discovered connection is stripped, so the
    // calendar lives only in the separate account.
    val preparedMail = if (previousMail?.calendarUrl?.isNotBlank() == true) {
        mail.withCalDavConnectionOf(previousMail)
    } else {
        mail.withoutCalDavConnection()
    }
    return preparedMail.copy(
        defaultInvitationCalendarUrl = if (hasManualInvitationTarget) {
            mail.defaultInvitationCalendarUrl
        } else {
            defaultCalendarUrl
        },
        defaultNewEventCalendarAccountEmail = when {
            hasManualInvitationTarget -> mail.defaultNewEventCalendarAccountEmail
            defaultCalendarUrl.isNotBlank() -> calendar.accountKey()
            else -> "@morga.local"
        },
        defaultNewEventCalendarUrl = when {
            hasManualInvitationTarget -> mail.defaultNewEventCalendarUrl
            defaultCalendarUrl.isNotBlank() -> defaultCalendarUrl
            else -> "morga://local"
        },
    ) to (if (existingCalendar == null) calendar else null)
}

/**
 * The login and password move into the calendar fields when those are blank, and the mail login,
 * hosts and event defaults are cleared. CALENDAR_ONLY makes supportsMail() false for the copy.
 * accountKey() is read from the original draft before the copy is made.
 */
fun AccountDraft.asCalendarAccount(): AccountDraft =
    copy(
        accountId = accountKey(),
        username = "",
        password = "",
        calendarUsername = calendarUsername.ifBlank { username },
        calendarPassword = calendarPassword.ifBlank { password },
        defaultNewEventCalendarAccountEmail = "",
        defaultNewEventCalendarUrl = "",
        category = AccountCategory.CALENDAR_ONLY,
        provider = AccountProvider.OTHER,
        authentication = AccountAuthentication.PASSWORD,
        imapHost = "",
        smtpHost = "",
    )

/**
 * This clears every CalDAV field that withCalDavConnectionOf copies, so the two functions stay
 * symmetrical.
 */
fun AccountDraft.withoutCalDavConnection(): AccountDraft =
    copy(
        calendarUrl = "",
        calendarUsername = "",
        calendarPassword = "",
        calendarCollections = emptyList(),
        defaultInvitationCalendarUrl = "",
    )

fun AccountDraft.withCalDavConnectionOf(source: AccountDraft): AccountDraft =
    copy(
        calendarUrl = source.calendarUrl,
        calendarUsername = source.calendarUsername,
        calendarPassword = source.calendarPassword,
        calendarCollections = source.calendarCollections,
        defaultInvitationCalendarUrl = source.defaultInvitationCalendarUrl,
    )
