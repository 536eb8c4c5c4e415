/*
 * Handles the answer to a contact upgrade prompt and then rebuilds the address book screen. When
 * the user confirmed and the requested book is synchronized, that request's repository is
 * synchronized first. After that, the workspace is reloaded whatever the answer was, using the
 * same state holders, preferences, device book, local repository and subscription flag that the
 * caller passes in. Because the body is sequential, the reload starts only after any sync call has
 * returned.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.PreferencesStore

internal suspend inline fun confirmAndReloadAddressBookWorkspace(
    confirmed: Boolean,
    request: ContactUpgradeRequest,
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
) {
    // Both conditions must hold: a declined prompt or an unsynchronized book skips the sync but
    // still reaches the reload below.
    if (confirmed && request.selection.book.synchronized) {
        cloud.synchronizeAddressBooks(request.selection.repository)
    }
    // Runs on every path, even when the prompt was declined. All arguments are passed through
    // unchanged and in the same order.
    reloadAddressBookWorkspace(
        cloud,
        preferences,
        device,
        viewPreference,
        userRepository,
        showingDeviceContacts,
        selected,
        contacts,
        detail,
        contactVariants,
        activeVariantKey,
        sourceConflicts,
        books,
        conflicts,
        preferred,
        local,
        hasSubscription,
    )
}
