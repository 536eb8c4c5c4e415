/*
 * Deletes a contact from the selected book, clears the open detail view, refreshes the book, and
 * resynchronizes it with the cloud when the book is flagged as synchronized.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun deleteContactAndRefresh(
    selection: BookSelection,
    contact: AddressBookContact,
    cloud: MorgaCloudController,
    detail: MutableState<AddressBookContact?>,
) {
    selection.repository.delete(selection.book, contact)
    // Cleared straight after the delete so the detail pane no longer holds the removed contact.
    detail.value = null
    selection.repository.refreshForUser(selection.book)
    if (selection.book.synchronized) cloud.synchronizeAddressBooks(selection.repository)
}
