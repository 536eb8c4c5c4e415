/*
 * Holds one contact conflict: the mapping digest, the CardDAV contact, the native push context,
 * and the device cards.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactConflict(
    val bindingId: String,
    val contactId: String,
    val mappingDigest: String,
    val source: CardDavContact?,
    val native: DavDeviceContactPushContext,
    val deviceCard: VCardDocument?,
    val deviceProposal: VCardDocument?
)
