/*
 * Edits an existing CardDAV book after the account check: the connection is replaced only on a
 * source change, a differing name is applied by rename, a vault sync is signalled, and a changed
 * source triggers a refresh.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.vaultSyncRequests

/** Bearbeitet eine bestehende CardDAV-Verbindung. */
internal suspend fun updateCardDavBook(
    selection: BookSelection,
    source: AddressBookSource,
    name: String,
    cloud: MorgaCloudController,
    checkAccount: suspend (MorgaCloudController, BookSelection) -> Unit,
) {
    checkAccount(cloud, selection)
    val repository = selection.repository
    val original = selection.book
    // A selection that is no longer among the repository's books stops here with an error, before
    // any change is made.
    if (repository.books().none { it == original }) {
        error("contacts.detach_book_changed")
    }
    val book = if (source == original.source) {
        original
    } else {
        repository.updateCardDavConnection(original, source)
    }
    // Das Ergebnis der Umbenennung wird nicht weiterverwendet.
    if (name != book.name) repository.rename(book, name)
    vaultSyncRequests.tryEmit(Unit)
    if (source != original.source) {
        repository.refresh(book)
    }
    if (book.synchronized) cloud.syncContactOriginsIfUnlocked(repository)
}
