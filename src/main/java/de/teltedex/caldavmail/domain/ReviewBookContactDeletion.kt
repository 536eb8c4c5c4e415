/*
 * Builds the review shown before deleting a device address book's contacts. It requires linked
 * read permission, a source that allows book deletion and a device key. Non-SIM sources are handed
 * to reviewRawContactBook. SIM sources get one row per linked contact, carrying a move snapshot,
 * and the review is validated before it is returned.
 */
package de.teltedex.caldavmail.domain

suspend fun reviewBookContactDeletionIo(source: DeviceContactSource): DeviceContactBookDeletionReview {
    check(AndroidDeviceAddressBook.hasLinkedReadPermission()) { "contacts.linked_source_permission" }
    require(source.supportsBookContactDeletion) { "contacts.device_book_read_only" }
    val deviceKey = AndroidDeviceAddressBook.linkDeviceKey() ?: throw ContactSourceUnavailable()
    if (!source.isSim) {
        val resolver = AndroidStorageEnvironment.applicationContext().contentResolver
        return reviewRawContactBook(resolver, deviceKey, source)
    }
    val rows = AndroidDeviceAddressBook.linkedSourceContacts(source).map { candidate ->
        val key = candidate.lookupKey
        // A row is writable only when this contact can move off the SIM.
        val canMove = candidate.canMoveFromSim()
        // A contact that cannot be snapshotted makes the whole source unavailable
        val snapshot = AndroidDeviceAddressBook.prepareContactMove(candidate) ?: throw ContactSourceUnavailable()
        DeviceContactBookRow(key, writable = canMove, simContact = candidate, simSnapshot = snapshot)
    }
    // Because validate runs through also, any exception it throws reaches the caller, and no
    // review is returned.
    return DeviceContactBookDeletionReview(deviceKey, source, rows).also(
        DeviceContactBookDeletionReview::validate,
    )
}
