/*
 * Rechecks a migration source by running device verification, then comparing its currently linked
 * contacts with the expected entries.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceAddressContact
import de.teltedex.caldavmail.domain.MorgaCloudController

private suspend fun verifyMigrationSource(
    provider: DeviceAddressBook,
    source: ContactSourceChoice,
    entries: List<DeviceAddressContact>,
    target: BookSelection,
    previous: SourceAssignment,
    allBooks: List<BookSelection>,
    cloud: MorgaCloudController,
    device: DeviceAddressBook,
) {
    verifyDevice(provider, source, target, previous, allBooks, cloud, device)
    val current = provider.linkedSourceContacts(source.source).map { it.lookupKey }.toSet()
    // The contacts are compared as lookup-key sets, so order and duplicates don't matter, and any
    // added or removed contact aborts.
    if (current != entries.map { it.lookupKey }.toSet()) {
        error("contacts.migration_source_changed")
    }
}
