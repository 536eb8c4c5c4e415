/*
 * A callable object that passes a draft and collection to readDefaultDavCalendarPrincipal.
 */
package de.teltedex.caldavmail.domain

internal object DefaultDavCalendarPrincipalReader {
    suspend operator fun invoke(draft: AccountDraft, collection: CalendarCollection): CalendarPrincipalIdentity =
        readDefaultDavCalendarPrincipal(draft, collection)
}
