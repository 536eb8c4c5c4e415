/*
 * Supplies the calendar principal for push-delete by delegating to readDefaultDavCalendarPrincipal
 * with the given account and collection.
 */
package de.teltedex.caldavmail.domain

internal object DavDeviceCalendarPushDeleteReadPrincipal : suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity {
    override suspend fun invoke(account: AccountDraft, collection: CalendarCollection): CalendarPrincipalIdentity =
        readDefaultDavCalendarPrincipal(account, collection)
}
