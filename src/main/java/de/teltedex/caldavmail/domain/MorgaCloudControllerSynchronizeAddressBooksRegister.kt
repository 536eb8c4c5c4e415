package de.teltedex.caldavmail.domain

internal suspend fun MorgaCloudController.synchronizeAddressBooks() {
    val repository = addressBookRepository
    // The device's own books, whose CardDAV origins go along; reads here see the state left by
    // enableManagedBooks.
    val pendingLocalBooks = addressBooksController.localBooks
    val transport = suspend { repository.books() }
    addressBooksController.synchronize(
        transport = transport,
        commit = suspend {
            repository.enableManagedBooks(pendingLocalBooks)
            pendingLocalBooks.books().forEach { pendingBook ->
                pendingBook.source?.let {
                    // Only books with a source get a CardDAV origin, always marked confirmed
                    // enabled.
                    repository.registerDirectCardDavOrigin(
                        pendingBook,
                        confirmedEnabled = true,
                    )
                }
            }
        },
    )
}
