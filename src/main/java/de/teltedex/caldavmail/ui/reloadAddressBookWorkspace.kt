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
    @Suppress("UNUSED_PARAMETER") hasSubscription: Boolean,
) {
    userRepository.value = cloud.loadSavedSession()?.userId?.let(::defaultAddressBookRepository)
    val repositories = listOfNotNull(local, userRepository.value)
    books.value = repositories.flatMap { repository -> repository.books().map { BookSelection(repository, it) } }
    conflicts.value = repositories.flatMap { repository ->
        repository.store.snapshot().records.filter { it.type == "contact.card" && it.conflict != null && !it.deleted }
    }
    preferred.value = preferences.loadUiValue(PreferredContactBookKey)
    viewPreference.value = preferences.loadUiValue(ViewedContactBookKey)
    showingDeviceContacts.value = viewPreference.value == "device" && device.hasLinkedReadPermission()
    val shown = books.value.firstOrNull { it.key == selected.value?.key }
        ?: books.value.firstOrNull { it.key == viewPreference.value }
        ?: books.value.firstOrNull { it.key == preferred.value }
        ?: books.value.firstOrNull()
    if (shown != null) {
        selectBook(selected, contacts, detail, contactVariants, activeVariantKey, sourceConflicts, shown)
    } else {
        selected.value = null
        contacts.value = emptyList()
        detail.value = null
    }
}
