package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceBookPublishing
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.synchronizeLinkedDeviceSources

import java.util.concurrent.CancellationException

/**
 * The contacts workspace's sync: every CardDAV book of [local] and of the account's
 * [userRepository] reads its server's changes; with the plan that includes cloud books
 * ([hasSubscription]) the phone's sources linked to the account's books are reconciled and the
 * account's books go through the cloud; the books published to Android contacts are written there
 * again while that access is granted. Only a run the user started ([force]) may ask for contacts
 * access. A failing step does not keep the others from their turn: [status] names the first
 * failure, and is empty after a run without one. The stores' changes reload the workspace through
 * addressBookRevision.
 */
internal suspend fun synchronize(
    local: AddressBookRepository,
    device: DeviceAddressBook,
    cloud: MorgaCloudController,
    hasSubscription: Boolean,
    publishing: DeviceBookPublishing,
    i18n: MorgaI18n,
    userRepository: MutableState<AddressBookRepository?>,
    status: MutableState<String>,
    force: Boolean = false,
) {
    val failures = mutableListOf<Exception>()
    suspend fun step(action: suspend () -> Unit) {
        try {
            action()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            failures += failure
        }
    }
    val user = userRepository.value
    listOfNotNull(local, user).forEach { repository ->
        repository.books().filter { it.source != null }.forEach { book -> step { repository.refreshForUser(book) } }
    }
    if (user != null && hasSubscription) {
        step {
            failures += synchronizeLinkedDeviceSources(device, user, { cloud.loadSavedSession()?.userId == user.scope }, force) {
                cloud.synchronizeAddressBooks(user)
            }
        }
        step { cloud.synchronizeAddressBooks(user, local) }
    }
    if (publishing.hasPermission()) step { publishing.synchronize() }
    status.value = failures.firstOrNull()?.let { contactSyncError(it, i18n) }.orEmpty()
}
