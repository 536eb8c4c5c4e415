package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.PreferencesStore
import de.teltedex.caldavmail.domain.PreferredContactBookKey
import de.teltedex.caldavmail.domain.defaultAddressBookRepository

/**
 * Reads the contacts workspace afresh: the books of this device and of the signed-in account,
 * the contacts in conflict, the preferred book, and which book (or the device's contacts) to
 * show. The book shown stays the selected one, else the one viewed last, else the preferred one, else the first; device
 * contacts are shown again only while their read permission is still granted.
 * [hasSubscription] comes from the account's plan; the books themselves decide what is writable.
 */
internal suspend fun reloadAddressBookWorkspace(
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
    userRepository.value = cloud.loadSavedSession()?.userId?.let(::defaultAddressBookRepository)
    preferred.value = preferences.loadUiValue(PreferredContactBookKey)
    viewPreference.value = preferences.loadUiValue(ViewedContactBookKey)
    showingDeviceContacts.value = viewPreference.value == "device" && device.hasLinkedReadPermission()
    reloadCached(local, selected, userRepository, hasSubscription, contacts, detail, contactVariants, activeVariantKey, sourceConflicts, books, conflicts) { books ->
        books.firstOrNull { it.key == viewPreference.value }
            ?: books.firstOrNull { it.key == preferred.value }
            ?: books.firstOrNull()
    }
}
