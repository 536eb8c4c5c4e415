/*
 * Synchronizes address books: the transport reads the repository's books, and the commit enables
 * managed books, then registers a CardDAV origin per book.
 */
package de.teltedex.caldavmail.domain

private suspend fun MorgaCloudController.synchronizeAddressBooks() {
    val repository = addressBookRepository
    val pendingLocalBooks = addressBookRepository
    val transport = suspend { repository.books() }
    addressBooksController.synchronize(
        transport = transport,
        commit = {
            repository.enableManagedBooks(pendingLocalBooks)
            pendingLocalBooks.books().forEach { pendingBook ->
                pendingBook.source?.let {
                    // Only books with a non-null source reach this call; each is registered as
                    // confirmed enabled.
                    repository.registerDirectCardDavOrigin(
                        pendingBook,
                        confirmedEnabled = true,
                    )
                }
            }
        },
    )
}
