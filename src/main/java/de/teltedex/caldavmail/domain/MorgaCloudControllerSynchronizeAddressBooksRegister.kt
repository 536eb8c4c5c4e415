package de.teltedex.caldavmail.domain

private suspend fun MorgaCloudController.synchronizeAddressBooks() {
    val repository = addressBookRepository
    // Same object as repository; reads here see the state left by enableManagedBooks.
    val pendingLocalBooks = addressBookRepository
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
