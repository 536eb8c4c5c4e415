/*
 * Resolves the calendar principal identity for presence acceptance from account and collection.
 */
package de.teltedex.caldavmail.domain

internal object DavDeviceCalendarPresenceAcceptancePrincipal {
    suspend operator fun invoke(
        account: AccountDraft,
        collection: CalendarCollection
    ): CalendarPrincipalIdentity =
        readDefaultDavCalendarPrincipal(account, collection)
}
