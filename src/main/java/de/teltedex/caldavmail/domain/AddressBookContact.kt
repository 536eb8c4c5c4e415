/*
 * Holds one contact's vCard together with its id, book id and conflict flag.
 */
package de.teltedex.caldavmail.domain

data class AddressBookContact(
    val id: String,
    val bookId: String,
    val card: VCardDocument,
    val conflict: Boolean = false,
)
