/*
 * Re-checks a contact migration before it goes ahead. It runs verify and checkAccount, then fails
 * unless the direct book is still listed and still holds exactly the given contacts.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun migrationSourceVerifier(
    direct: BookSelection, contacts: List<AddressBookContact>, choice: ContactSourceChoice,
    target: BookSelection, previous: SourceAssignment?, cloud: MorgaCloudController,
    allBooks: List<BookSelection>, device: DeviceAddressBook
) {
    verify(choice, target, previous, allBooks, cloud, device); checkAccount(cloud, direct)
    val repo = direct.repository
    if (repo.contacts(direct.book.id) != contacts || repo.books().none { it == direct.book }) {
        // error throws IllegalStateException with this message key.
        error("contacts.migration_source_changed")
    }
}
