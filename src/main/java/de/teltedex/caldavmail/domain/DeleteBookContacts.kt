/*
 * Deletes all contacts of a reviewed device address book after checking the review, permissions
 * and that the device key still matches. Non-SIM books go through one raw-contact deletion, while
 * SIM books are removed row by row and then checked for leftovers. Failures surface as exceptions
 * whose messages are string keys.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AndroidDeviceAddressBook.deleteBookContactsIo(review: DeviceContactBookDeletionReview) = withContext(Dispatchers.IO) {
    try {
        review.validate()
        require(review.canDelete) { "contacts.device_book_read_only" }
        check(hasLinkedReadPermission() && hasLinkedWritePermission()) { "contacts.linked_source_permission" }
        require(review.deviceKey == linkDeviceKey()) { "contacts.device_book_changed" }
        if (!review.source.isSim) {
            deleteRawContactBook(AndroidStorageEnvironment.applicationContext().contentResolver, review)
            return@withContext
        }
        // The stored review must equal a fresh one, so a SIM book changed since review aborts
        // before any row is removed.
        require(reviewBookContactDeletion(review.source) == review) { "contacts.device_book_changed" }
        review.rows.forEach { row ->
            val target = requireNotNull(row.simContact)
            val cachedTarget = requireNotNull(row.simSnapshot)
            check(removeTransferredContact(target, cachedTarget)) { "contacts.device_book_incomplete" }
        }
        // Any linked contact left after the removals counts as an incomplete deletion.
        check(linkedSourceContacts(review.source).isEmpty()) { "contacts.device_book_incomplete" }
    } catch (existing: CancellationException) {
        throw existing
    } catch (existing: Exception) {
        // Known failure keys pass through; anything else is reported as an incomplete deletion
        if (existing.message in deviceContactBookFailureKeys) throw existing
        throw IllegalStateException("contacts.device_book_incomplete", existing)
    }
}
