/*
 * Supplies the calendar principal for push by delegating to readDefaultDavCalendarPrincipal; being
 * private, it is visible only within this file.
 */
package de.teltedex.caldavmail.domain

private object DavDeviceCalendarPushReadPrincipal : suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity {
    override suspend fun invoke(account: AccountDraft, collection: CalendarCollection): CalendarPrincipalIdentity =
        readDefaultDavCalendarPrincipal(account, collection)
}
