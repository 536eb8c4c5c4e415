/*
 * Confirms one dispatched contact operation on a device binding once the address book repository
 * reports a matching receipt. It checks the stored binding is unchanged, re-derives the repository
 * claim for the current book, validates the receipt against that claim, and builds a source
 * checkpoint from it. It then replaces the binding with a copy where the operation is confirmed
 * and the contact's mapping is refreshed.
 */
package de.teltedex.caldavmail.domain

internal suspend fun confirmDavDeviceContactSourceCheckpoint(
    bindings: EncryptedDavDeviceBindings,
    expected: DavDeviceBinding,
    repository: AddressBookRepository,
    book: AddressBook,
    operationId: String,
): DavDeviceBinding {
    // A missing or duplicated id, or any difference from the stored binding, throws before the
    // repository is consulted.
    if (bindings.list(expected.source.deviceKey).singleOrNull { it.id == expected.id } != expected) {
        throw DavDeviceBindingChanged()
    }
    val currentBook = repository.books().singleOrNull { it.id == book.id }
        ?: throw DavDeviceContactRepositoryHeld()
    val claim = davDeviceContactRepositoryClaims(listOf(expected), repository.scope, currentBook, operationId, includeConfirmed = true).single()
    // An already confirmed operation returns the binding unchanged, so a repeated call writes
    // nothing.
    if (claim.operation.state == DavDeviceOperationState.CONFIRMED) return expected
    require(claim.operation.state == DavDeviceOperationState.DISPATCHING)
    val nativeContext = claim.requireNativeContext()
    val receipt = repository.davDeviceContactReceipt(currentBook, operationId) ?: throw DavDeviceContactRepositoryUnconfirmed()
    // A deleted receipt is required exactly when the proposed digest is "deleted", and it must
    // then carry no remote.
    require(
        receipt.operationId == operationId &&
            receipt.contactId == claim.reference.contactId &&
            receipt.nativeContext == nativeContext &&
            receipt.deleted == (claim.reference.proposedCardDigest == "deleted") &&
            if (receipt.deleted) receipt.remote == null else receipt.remote != null
    )
    // For a deletion, remoteVersion becomes empty and sourceDigest becomes "deleted".
    val checkpoint = DavDeviceContactSourceCheckpoint(
        source = claim.reference.source,
        repositoryScope = repository.scope,
        bookId = book.id,
        contactId = receipt.contactId,
        username = claim.reference.username,
        href = receipt.href,
        remoteVersion = receipt.remote?.etag.orEmpty(),
        sourceDigest = receipt.remote?.vcard?.importedVCardUid() ?: "deleted",
        native = nativeContext,
        operationId = operationId
    )
    // No other mapping may already point at the same native raw contact or remote resource.
    require(
        expected.mappings.none {
            // Mappings for this same contact are exempt because they are replaced below.
            it.entityKey != receipt.contactId &&
                (it.providerId == nativeContext.candidate.rawId.toString() || it.resourceId == receipt.href)
        }
    )
    // The revision goes up by one, for example 4 becomes 5.
    return bindings.replace(
        expected,
        expected.copy(
            revision = expected.revision + 1,
            operations = expected.operations.map {
                if (it.id == operationId) it.copy(state = DavDeviceOperationState.CONFIRMED) else it
            },
            mappings = expected.mappings.filterNot { it.entityKey == receipt.contactId } + checkpoint.mapping()
        )
    )
}
