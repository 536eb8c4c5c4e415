/*
 * Rebuilds the whole address-book workspace, then synchronizes. Unlike reloadAndSynchronize, it
 * reloads through reloadAddressBookWorkspace. That call also takes the cloud controller, the
 * device book, the preference store, the view-preference and device-contacts states and the
 * preferred state. Synchronization then runs without the trailing argument that
 * reloadAndSynchronize sets to true.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceBookPublishing
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.PreferencesStore

internal suspend fun reloadThenSynchronize(
    cloud: MorgaCloudController,
    preferences: PreferencesStore,
    device: DeviceAddressBook,
    viewPreference: MutableState<String?>,
    userRepository: MutableState<AddressBookRepository?>,
    showingDeviceContacts: MutableState<Boolean>,
    selected: MutableState<BookSelection?>,
    contacts: MutableState<List<AddressBookContact>>,
    detail: MutableState<AddressBookContact?>,
    contactVariants: MutableState<List<ContactVariant>>,
    activeVariantKey: MutableState<String>,
    sourceConflicts: MutableState<List<ContactSourceConflictTarget>>,
    books: MutableState<List<BookSelection>>,
    conflicts: MutableState<List<CollectionRecord>>,
    preferred: MutableState<String?>,
    local: AddressBookRepository,
    hasSubscription: Boolean,
    publishing: DeviceBookPublishing,
    i18n: MorgaI18n,
    status: MutableState<String>,
) {
    // Must finish first, because synchronize reads the userRepository state this call is given and
    // may update.
    reloadAddressBookWorkspace(cloud, preferences, device, viewPreference, userRepository, showingDeviceContacts, selected, contacts, detail, contactVariants, activeVariantKey, sourceConflicts, books, conflicts, preferred, local, hasSubscription)
    // Leaves out the final argument that reloadAndSynchronize passes as true, so synchronize uses
    // its own default for it.
    synchronize(local, device, cloud, hasSubscription, publishing, i18n, userRepository, status)
}
