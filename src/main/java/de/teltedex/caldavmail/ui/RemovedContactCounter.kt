/*
 * Finishes replacing a contact source assignment and returns a contact count. It detaches the
 * previous assignment and may remove each transferred device contact using its move snapshot. It
 * then passes the removed and kept lookup keys to removePrevious and adds the number of entries
 * not removed.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.ContactSourceMapping
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceAddressContact
import de.teltedex.caldavmail.domain.DeviceContactMoveSnapshot
import de.teltedex.caldavmail.domain.MorgaCloudController
import java.util.concurrent.CancellationException

internal suspend fun removedContactCounter(
    entries: List<DeviceAddressContact>, snapshots: List<DeviceContactMoveSnapshot>,
    removeLocally: Boolean, previous: SourceAssignment, provider: DeviceAddressBook,
    sameTarget: Boolean, previousRepo: AddressBookRepository, previousBook: AddressBook,
    cloud: MorgaCloudController, mappings: Map<String, ContactSourceMapping>,
    previousContacts: Map<String, AddressBookContact>, previousRecords: Map<String, CollectionRecord>
): Int {
    detach(removeLocally, previous, cloud)
    val removed = buildList {
        // zip stops at the shorter list, so any entries without a matching snapshot are skipped.
        if (removeLocally) entries.zip(snapshots).forEach { (entry, snapshot) ->
            try {
                val key = entry.lookupKey
                if (provider.removeTransferredContact(entry, snapshot)) add(key)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // a contact that could not be removed is not counted
            }
        }
    }
    // When local removal is off, removePrevious is never called and the result is zero.
    if (!removeLocally) return 0
    // For example, 5 entries with 3 removed gives 2, which is added to the result of
    // removePrevious.
    val counted = entries.size - removed.size
    val all = entries.map { it.lookupKey }; val keeps = all.filterNot { it in removed }
    return removePrevious(sameTarget, previousRepo, previousBook, previous, mappings,
        previousContacts, previousRecords, cloud, removed, keeps) + counted
}
