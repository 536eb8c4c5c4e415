/*
 * Pairs a contact id with its stored CardDAV contact.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactStoredSource(
    val contactId: String,
    val card: CardDavContact
)
