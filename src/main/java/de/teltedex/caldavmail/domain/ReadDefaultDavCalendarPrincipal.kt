package de.teltedex.caldavmail.domain

/**
 * The principal a CalDAV collection's account acts as (its mailbox addresses decide whether an
 * invitation in that calendar is addressed to the user), read from the server of the collection.
 */
internal suspend fun readDefaultDavCalendarPrincipal(
    draft: AccountDraft,
    collection: CalendarCollection,
): CalendarPrincipalIdentity = loadPrincipalIdentity(draft, collection)
