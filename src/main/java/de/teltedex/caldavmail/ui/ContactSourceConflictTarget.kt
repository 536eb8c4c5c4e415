/*
 * Pairs an address book selection with one source conflict and, optionally, a device contact
 * conflict or recovery review, under a combined key.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBookSourceConflict
import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.DavDeviceContactConflict
import de.teltedex.caldavmail.domain.DavDeviceContactRecoveryReview

data class ContactSourceConflictTarget(
    val selection: BookSelection,
    val conflict: AddressBookSourceConflict,
    val device: DavDeviceContactConflict? = null,
    val recovery: DavDeviceContactRecoveryReview? = null,
) {
    /**
     * The binding id is taken from device first, then from recovery, and is empty if both are
     * null; a missing recovery operation id is also left empty.
     */
    val key: String get() = CollectionFields.encode(
        selection.key,
        conflict.id,
        device?.bindingId ?: recovery?.bindingId.orEmpty(),
        recovery?.operation?.id.orEmpty(),
    )
}
