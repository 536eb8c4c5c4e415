/*
 * Deletes an address book once the user has confirmed it, then resyncs. If the book changed in the
 * meantime, it reopens the confirmation instead. The deletion succeeds only when deleteMorgaBook
 * accepts the confirmed contact set. On success the deleting state is cleared before device
 * publishing and the managed-book sync run.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.DeviceBookPublishing
import de.teltedex.caldavmail.domain.MorgaCloudController

@Suppress("LongParameterList")
internal suspend fun confirmAddressBookDeletion(
    repository: AddressBookRepository,
    controller: MorgaCloudController,
    book: AddressBook,
    deletion: AddressBookDeletion,
    publishing: DeviceBookPublishing?,
    i18n: MorgaI18n,
    deleting: MutableState<AddressBookDeletion?>,
    error: MutableState<String?>,
) {
    // A "local" scope needs no session. Otherwise the saved session's user must still match this
    // repository's scope, or the stdlib error() throws before anything is deleted.
    val accountStillActive = repository.scope == "local" || controller.loadSavedSession()?.userId == repository.scope
    if (!accountStillActive) error(i18n.text("contacts.exchange_account_changed"))
    if (repository.deleteMorgaBook(book, deletion.contacts)) {
        deleting.value = null
        // A publishing failure is held here so the managed-book sync still runs, and it is
        // rethrown afterwards.
        var cause: Throwable? = null
        try {
            publishing?.synchronize()
        } catch (error: Throwable) {
            cause = error
        }
        syncManagedMorgaBook(controller, deletion.target)
        cause?.let { throw it }
        return
    }

    // The book changed meanwhile: ask again with its current contacts.
    val latest = repository.books().firstOrNull { it.id == book.id }
    if (latest == null) {
        deleting.value = null
        error.value = i18n.text("contacts.delete_book_changed")
        return
    }
    // Re-arms the dialog with the latest book and the ids of its current contacts.
    deleting.value = AddressBookDeletion(BookSelection(repository, latest), repository.contacts(latest.id).mapTo(HashSet()) { it.id })
    error.value = i18n.text("contacts.delete_book_changed")
}
