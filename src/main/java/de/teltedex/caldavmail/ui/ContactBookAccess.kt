/*
 * Decides whether an address book may be edited and gates vCard imports on it. Books with a
 * subscription, a source or the id "collected-mail-addresses" stay unchanged; any other book is
 * copied with readOnlyPublication cleared. The import applies that rule before it writes.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.ContactImportResult
import de.teltedex.caldavmail.domain.VCardDocument

fun AddressBook.withContactAccess(hasSubscription: Boolean): AddressBook =
    if (hasSubscription || source != null || id == "collected-mail-addresses") this
    else copy(readOnlyPublication = false)

suspend fun importAccessibleContactCards(
    repository: AddressBookRepository,
    bookId: String,
    cards: List<VCardDocument>,
    hasSubscription: suspend () -> Boolean,
): ContactImportResult {
    // The subscription lambda runs only when exactly one book matches the id, since singleOrNull
    // gives null for none or several, and the check then rejects it.
    val book = repository.books().singleOrNull { it.id == bookId }?.withContactAccess(hasSubscription())
    // check throws IllegalStateException with this message key, so nothing is imported.
    check(book?.writable == true) { "contacts.book_read_only" }
    return repository.importCardFile(bookId, cards)
}
