/*
 * Collects the contact ids of a book and records them with the book as the pending deletion.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

internal suspend fun confirmBookDeletion(
    target: BookSelection,
    deleting: MutableState<AddressBookDeletion?>
) {
    // A hash set drops any repeated ids.
    val ids = target.repository.contacts(target.book.id).map { it.id }.toHashSet()
    deleting.value = AddressBookDeletion(target, ids)
}
