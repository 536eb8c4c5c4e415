/*
 * Asks discovery for principal identity against one collection by copying the draft with that
 * collection's URL. The result is repackaged as a domain identity, with mailbox addresses turned
 * into a set so duplicates collapse.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavCalendarDiscovery

internal suspend fun loadPrincipalIdentity(
    draft: AccountDraft,
    collection: CalendarCollection,
): CalendarPrincipalIdentity = CalDavCalendarDiscovery()
    .principalIdentity(draft.copy(calendarCollectionUrl = collection.url).toProtocolSettings())
    .let {
        CalendarPrincipalIdentity(
            principalUrl = it.principalUrl,
            mailboxAddresses = it.mailboxAddresses.toSet(),
            addressSetAvailable = it.isAddressSetAvailable,
            collectionWritable = it.collectionWritable,
            collectionIsCalendar = it.collectionIsCalendar,
        )
    }
