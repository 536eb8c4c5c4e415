/*
 * Reloads the cached address-book state into the screen's Compose states, then runs a
 * synchronization pass. Both calls are suspending and run in sequence, so synchronization starts
 * only after the reload has returned. The local repository, the userRepository state and
 * hasSubscription are shared by both steps, which ties the sync to the state the reload just
 * produced.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceBookPublishing
import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun reloadAndSynchronize(
    local: AddressBookRepository,
    selected: MutableState<BookSelection?>,
    userRepository: MutableState<AddressBookRepository?>,
    hasSubscription: Boolean,
    contacts: MutableState<List<AddressBookContact>>,
    detail: MutableState<AddressBookContact?>,
    contactVariants: MutableState<List<ContactVariant>>,
    activeVariantKey: MutableState<String>,
    sourceConflicts: MutableState<List<ContactSourceConflictTarget>>,
    books: MutableState<List<BookSelection>>,
    conflicts: MutableState<List<CollectionRecord>>,
    device: DeviceAddressBook,
    cloud: MorgaCloudController,
    publishing: DeviceBookPublishing,
    i18n: MorgaI18n,
    status: MutableState<String>,
) {
    // Refills the contacts, books, conflict and variant states and clears or keeps detail before
    // any network work, so the screen shows cached data first.
    reloadCached(local, selected, userRepository, hasSubscription, contacts, detail, contactVariants, activeVariantKey, sourceConflicts, books, conflicts)
    // Gets the same userRepository state that reloadCached was given, so it sees whatever value
    // the reload left there; the final argument is passed explicitly as true.
    synchronize(local, device, cloud, hasSubscription, publishing, i18n, userRepository, status, true)
}
