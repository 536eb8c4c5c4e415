/*
 * Holds one contact, taken from a book or from the device, with its card and a key built from the
 * source and the contact's id.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.DeviceAddressContact
import de.teltedex.caldavmail.domain.VCardDocument

data class ContactVariant(
    val sourceKey: String,
    val label: String,
    val book: BookContact? = null,
    val device: DeviceAddressContact? = null,
    val card: VCardDocument? = book?.contact?.card,
) {
    /**
     * Uses the book contact's id when present; otherwise requireNotNull throws
     * IllegalArgumentException if device is null.
     */
    val key = CollectionFields.encode(sourceKey, book?.contact?.id ?: requireNotNull(device).lookupKey)
}
