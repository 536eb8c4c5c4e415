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

/**
 * Reconciles every source of this device that is linked to a book of [repository]. A failing
 * source is returned with the others still run; without the device key or read access there is
 * nothing to do. [allowPermissionPrompt] is false for runs the user did not start, which never ask.
 */
suspend fun synchronizeLinkedDeviceSources(
    device: DeviceAddressBook,
    repository: AddressBookRepository,
    isCurrentAccount: suspend () -> Boolean,
    allowPermissionPrompt: Boolean,
    synchronizeReservations: suspend () -> Unit,
): List<Exception> {
    val deviceKey = device.linkDeviceKey() ?: return emptyList()
    if (!device.hasLinkedReadPermission()) return emptyList()
    val sources = device.writableSources().filter { it.canLink }.associateBy { it.linkKey(deviceKey) }
    return repository.configuredContactSourceLinks().filter { it.deviceKey == deviceKey }.mapNotNull { link ->
        try {
            val source = sources[link.sourceKey] ?: throw ContactSourceUnavailable()
            importContactSource(device, source, repository, link, allowPermissionPrompt, isCurrentAccount, synchronizeReservations)
            null
        } catch (cancelled: kotlinx.coroutines.CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            failure
        }
    }
}
