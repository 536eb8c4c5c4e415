package de.teltedex.caldavmail.domain

/**
 * The account's calendars an invitation or an imported mail calendar can be written into: only
 * collections the server lets this account write.
 */
fun writableInvitationCalendars(account: AccountDraft): List<CalendarCollection> =
    account.calendarCollections.filter { it.isWritable }
