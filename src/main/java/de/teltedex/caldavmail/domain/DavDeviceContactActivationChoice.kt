/*
 * Holds one address book's activation choice: direction, both revisions, and a count.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactActivationChoice(
    val book: AddressBook,
    val direction: DavDeviceDirection,
    val localRevision: String,
    val remoteRevision: String,
    val count: Int
)
