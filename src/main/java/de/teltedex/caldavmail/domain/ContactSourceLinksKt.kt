package de.teltedex.caldavmail.domain

// Non-SIM sources always match; SIM cards match by imported UID or by contact equality.
fun ContactSourceMapping.matchesDeviceVariant(
    source: DeviceContactSource,
    deviceCard: VCardDocument,
    bookCard: VCardDocument
): Boolean =
    !source.isSim ||
        sourceRevision == importedVCardUid(deviceCard.raw) ||
        sameContact(deviceCard, bookCard)

/**
 * Binds the account check to the saved cloud session: the repository counts as current only when
 * that session's user ID equals its scope.
 */
suspend fun synchronizeLinkedDeviceSources(
    device: DeviceAddressBook,
    repository: AddressBookRepository,
    cloud: MorgaCloudController
): List<Exception> = synchronizeLinkedDeviceSources(
    device,
    repository,
    { cloud.loadSavedSession()?.userId == repository.scope },
    { cloud.synchronizeAddressBooks(repository) }
)

/**
 * Lambda-based overload that passes false as the fourth argument of the full overload, so callers
 * need not supply that flag.
 */
suspend fun synchronizeLinkedDeviceSources(
    device: DeviceAddressBook,
    repository: AddressBookRepository,
    isCurrentAccount: suspend () -> Boolean,
    synchronizeReservations: suspend () -> Unit
): List<Exception> = synchronizeLinkedDeviceSources(
    device,
    repository,
    isCurrentAccount,
    false,
    synchronizeReservations
)
