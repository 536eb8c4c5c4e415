/*
 * Pairs a stored CardDAV contact with its delete flag and raw vCard text.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactStoredOriginal(
    val card: CardDavContact,
    val deleted: Boolean,
    val contactRaw: String = card.vcard
)
