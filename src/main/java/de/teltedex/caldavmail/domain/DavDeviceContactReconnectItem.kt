/*
 * Holds one contact's reconnect state: the previous vCard, the remote source card, the saved copy
 * and the native push context.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactReconnectItem(
    val operation: DavDeviceOperation?,
    val entityKey: String,
    val previous: VCardDocument,
    val source: CardDavContact?,
    val saved: VCardDocument?,
    val savedPresent: Boolean,
    val native: DavDeviceContactPushContext?,
    val targetContactId: String = ""
)
