package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBookContact

/** The contact open in the reader, with the book it was read from, so edits go back there. */
data class BookContact(
    val selection: BookSelection,
    val contact: AddressBookContact,
)
