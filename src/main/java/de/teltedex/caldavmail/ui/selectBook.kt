package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AddressBookContact

/**
 * Shows [selection] in the contacts workspace: its contacts are read first, so a failed read
 * leaves the previous book shown; the reader and whatever belonged to the previous contact close.
 */
internal suspend fun selectBook(
    selected: MutableState<BookSelection?>,
    contacts: MutableState<List<AddressBookContact>>,
    detail: MutableState<AddressBookContact?>,
    contactVariants: MutableState<List<ContactVariant>>,
    activeVariantKey: MutableState<String>,
    sourceConflicts: MutableState<List<ContactSourceConflictTarget>>,
    selection: BookSelection,
) {
    val loaded = selection.repository.contacts(selection.book.id)
    selected.value = selection
    contacts.value = loaded
    detail.value = null
    contactVariants.value = emptyList()
    activeVariantKey.value = ""
    sourceConflicts.value = emptyList()
}
