package de.teltedex.caldavmail.domain

/** Retrieves the calendar collections of an account. */
interface AccountCalendarDiscovery {
    suspend fun discover(account: AccountDraft): List<CalendarCollection>
}
