/*
 * Serializes reconciliation of one device contact source: the whole reconcileContactSource call
 * runs inside the repository's shared mutex, so overlapping callers using the same repository wait
 * their turn.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

// Imports a device contact source while holding the repository's linked-source sync lock.
suspend fun importContactSource(
    device: DeviceAddressBook,
    source: DeviceContactSource,
    repository: AddressBookRepository,
    link: ContactSourceLink,
    allowPermissionPrompt: Boolean = true,
    isCurrentAccount: suspend () -> Boolean = { true },
    synchronizeReservations: (suspend () -> Unit)? = null,
): Map<SourceContactImport, Int> = repository.linkedSourceSyncMutex.withLock {
    // The lock stays held across every suspension here, including the callbacks, and kotlinx Mutex
    // is not reentrant, so those callbacks must not take linkedSourceSyncMutex.
    reconcileContactSource(
        device = device,
        source = source,
        repository = repository,
        link = link,
        allowPermissionPrompt = allowPermissionPrompt,
        isCurrentAccount = isCurrentAccount,
        synchronizeReservations = synchronizeReservations
    )
}
