package de.teltedex.caldavmail.domain

/**
 * One run of MorgaCloudController.synchronizeAddressBooks over the cloud books [repository]:
 * [synchronize] first [commit]s what goes along with the books (the CardDAV origins of
 * [localBooks], the device's own books), so it is sent by this very run, then [sync]s the
 * records, each placed in the owned inventory by the books the transport lists.
 */
internal class AddressBooksController(
    val repository: AddressBookRepository,
    val localBooks: AddressBookRepository,
    private val sync: suspend (books: suspend () -> List<AddressBook>) -> CollectionSyncResult,
) {
    /** What the run pulled and pushed, once [synchronize] returned. */
    var result: CollectionSyncResult? = null
        private set

    suspend fun synchronize(transport: suspend () -> List<AddressBook>, commit: suspend () -> Unit) {
        commit()
        result = sync(transport)
    }
}
