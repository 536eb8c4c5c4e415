package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.accountKey

/**
 * Every account's CalDAV calendars; an account without discovered collections has its one
 * calendar URL, named after its address, and a blank URL none.
 */
internal fun calendarOptions(accounts: List<AccountDraft>): List<AccountCalendarOption> = accounts.flatMap { account ->
    account.calendarCollections.ifEmpty {
        if (account.calendarUrl.isBlank()) emptyList() else listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
    }.map { AccountCalendarOption(accountKey(account), it) }
}
