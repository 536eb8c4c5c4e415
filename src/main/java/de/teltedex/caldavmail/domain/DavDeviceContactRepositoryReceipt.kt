/*
 * Result of one contact operation; href falls back to the remote contact's href or empty, and
 * localDeleted defaults to deleted.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactRepositoryReceipt(
    val operationId: String,
    val contactId: String,
    val deleted: Boolean,
    val remote: CardDavContact?,
    val proposal: VCardDocument? = null,
    val nativeContext: DavDeviceContactPushContext? = null,
    val href: String = remote?.href.orEmpty(),
    val localDeleted: Boolean = deleted
)
