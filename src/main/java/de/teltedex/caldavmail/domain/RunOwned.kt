package de.teltedex.caldavmail.domain

/**
 * Runs [synchronizeDeviceBook] for [owner] only while it still owns its book's contact source. A
 * refresh found the binding as the book's owner; a stop, detach or reconnect since then leaves
 * the book to no binding or to another one, whose device copy the old binding must not write
 * (false, nothing run).
 */
internal suspend fun runOwned(
    synchronizeDeviceBook: suspend (
        AddressBookRepository,
        DavDeviceBinding,
        AddressBookGateway,
    ) -> Boolean,
    repository: AddressBookRepository,
    owner: DavDeviceBinding,
    gateway: AddressBookGateway,
): Boolean {
    val setup = owner.contactOwnedSetup() ?: return false
    if (repository.davDeviceContactOwner(setup.bookId)?.id != owner.id) return false
    return synchronizeDeviceBook(repository, owner, gateway)
}
