package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.ContactLinkedLocation
import de.teltedex.caldavmail.domain.ContactSourceMapping

/**
 * Includes or leaves out one contact at one linked location. The contact's mappings there carry
 * the choice; a contact not yet mapped gets a selection, so the next reconcile honours it.
 * [i18n] is unused here: the store raises translation keys, which the caller shows.
 */
internal suspend fun contactLinkedLocationChange(
    repository: AddressBookRepository,
    location: ContactLinkedLocation,
    contactId: String,
    included: Boolean,
    i18n: MorgaI18n,
) {
    val mappings = location.mappings.filter { it.contactId == contactId }
    if (mappings.isEmpty()) {
        repository.saveContactSourceMapping(ContactSourceMapping.unassignedSelection(location.link, contactId, included))
    } else {
        mappings.forEach { repository.saveContactSourceMapping(it.copy(included = included)) }
    }
}
