/*
 * Lists accounts by asking the default account store on every call.
 */
package de.teltedex.caldavmail.domain

internal class CalendarMailMonitorAccountLister : suspend () -> List<AccountDraft> {
    override suspend fun invoke(): List<AccountDraft> = defaultAccountStore().list()
}
