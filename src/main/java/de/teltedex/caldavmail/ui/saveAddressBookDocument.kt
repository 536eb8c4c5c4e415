/*
 * Saves a new or edited vCard into the selected book, then brings the screen state in line with
 * it. It closes the editor and nudges the device-refresh counter when device contacts are showing.
 * For a new contact it also switches the view to the book the contact was saved in and stores that
 * choice. It then drops cached variants, bumps the detail revision, refreshes the repository, and
 * syncs the book if it is synchronized.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.PreferencesStore
import de.teltedex.caldavmail.domain.VCardDocument

internal suspend inline fun saveAddressBookDocument(
    selection: BookSelection,
    id: String?,
    card: VCardDocument,
    previous: VCardDocument?,
    cloud: MorgaCloudController,
    editor: MutableState<Boolean>,
    showingDeviceContacts: MutableState<Boolean>,
    deviceRefresh: MutableIntState,
    selected: MutableState<BookSelection?>,
    contacts: MutableState<List<AddressBookContact>>,
    detail: MutableState<AddressBookContact?>,
    contactVariants: MutableState<List<ContactVariant>>,
    activeVariantKey: MutableState<String>,
    sourceConflicts: MutableState<List<ContactSourceConflictTarget>>,
    preferences: PreferencesStore,
    viewPreference: MutableState<String?>,
    detailDeviceRevision: MutableIntState,
) {
    // Saving comes first: if it throws, the editor stays open and no state below changes.
    selection.repository.save(selection.book, id, card, previous)
    editor.value = false
    if (showingDeviceContacts.value) {
        // The counter is only a change signal, so its value does not matter; showing device
        // contacts at 3 makes it 4.
        deviceRefresh.intValue = deviceRefresh.intValue + 1
    }
    // A new contact switches the view to the book it was saved in.
    if (id == null) {
        selectBook(selected, contacts, detail, contactVariants, activeVariantKey, sourceConflicts, selection)
        showingDeviceContacts.value = false
        // Must follow the two lines above, since it stores the newly selected book and the
        // now-false device flag.
        saveViewedBook(preferences, viewPreference, showingDeviceContacts, selected)
    }
    contactVariants.value = emptyList()
    // Bumped on every save, new or edited, so the detail view can tell that the contact changed.
    detailDeviceRevision.intValue = detailDeviceRevision.intValue + 1
    selection.repository.refreshForUser(selection.book)
    // Only synchronized books are pushed to the server; other books are saved and refreshed but
    // never synced here.
    if (selection.book.synchronized) {
        cloud.synchronizeAddressBooks(selection.repository)
    }
}
