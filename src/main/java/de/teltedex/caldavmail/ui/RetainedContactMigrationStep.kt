/*
 * Chains detach, removeCardDavConnection and removePrevious for one migration. The call to error
 * throws IllegalStateException and stops the chain after detaching, so the previous book is
 * changed only after the target book update succeeds.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.ContactSourceMapping
import de.teltedex.caldavmail.domain.MorgaCloudController

// Detaches the previous source, drops the CardDAV link of the migrated contacts in the
// target book and then removes them from the previous book.
suspend fun retainedContactMigrationStep(
    direct: BookSelection,
    contacts: List<AddressBookContact>,
    removeLocally: Boolean,
    previous: SourceAssignment,
    cloud: MorgaCloudController,
    sameTarget: Boolean,
    previousRepo: AddressBookRepository,
    previousBook: AddressBook,
    mappings: Map<String, ContactSourceMapping>,
    previousContacts: Map<String, AddressBookContact>,
    previousRecords: Map<String, CollectionRecord>
): Int {
    // Detach runs first, and nothing here reverts it if a later step throws.
    detach(removeLocally, previous, cloud)
    if (!direct.repository.removeCardDavConnection(direct.book, contacts)) {
        error("contacts.migration_source_changed")
    }
    // Returns removePrevious's Int result unchanged, passing only the migrated contact ids along
    // with the previous-book lookup maps.
    return removePrevious(
        sameTarget,
        previousRepo,
        previousBook,
        previous,
        mappings,
        previousContacts,
        previousRecords,
        cloud,
        contacts.map(AddressBookContact::id)
    )
}
