/*
 * Removes a contact book's connection after checking the account and, when needed, the
 * address-book permission. It goes through device contact management when a device is given, and
 * otherwise through the repository. Any failed check or refused removal throws a localized
 * IllegalStateException and leaves the removing state set.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactController
import de.teltedex.caldavmail.domain.DavDeviceContactManagement
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.defaultAddressBookGateway

internal suspend fun removeCardDavBook(
    selection: BookSelection,
    cloud: MorgaCloudController,
    containers: DavDeviceContainers,
    device: String?,
    journal: EncryptedDavDeviceBindings,
    i18n: MorgaI18n,
    deviceState: State<Pair<Boolean, DavDeviceBinding?>>,
    deviceAction: MutableState<DavDeviceStopAction>,
    removing: MutableState<BookSelection?>,
) {
    // Non-local scopes need the saved session's user to equal the scope; a missing session (null
    // userId) also fails this check.
    if (selection.repository.scope != "local") {
        val activeSession = cloud.loadSavedSession()
        if (activeSession?.userId != selection.repository.scope) {
            throw IllegalStateException(i18n.text("contacts.exchange_account_changed"))
        }
    }
    // Permission is needed only for DELETE on a bound device; short-circuiting requests it only
    // when it is not already granted.
    if (
        deviceState.value.second != null &&
        deviceAction.value == DavDeviceStopAction.DELETE &&
        !containers.hasPermission(DavDeviceKind.ADDRESS_BOOK) &&
        !containers.requestPermission(DavDeviceKind.ADDRESS_BOOK)
    ) {
        throw IllegalStateException(i18n.text("dav_device.permission"))
    }
    // Deletion is confirmed exactly when the action is DELETE, and the binding read from
    // deviceState is passed as the expected one.
    val removed = if (device != null) {
        DavDeviceContactManagement(
            journal,
            device,
            selection.repository,
            DavDeviceContactController(journal, device, selection.repository, defaultAddressBookGateway()),
            containers,
        ).removeConnection(
            book = selection.book,
            action = deviceAction.value,
            backupName = i18n.text("contacts.device_backup_name", mapOf("name" to selection.book.name)),
            confirmedDeletion = deviceAction.value == DavDeviceStopAction.DELETE,
            expectedBinding = deviceState.value.second,
        )
    } else {
        selection.repository.removeCardDavConnection(selection.book)
    }
    // A false result reports that the book changed meanwhile.
    if (!removed) {
        throw IllegalStateException(i18n.text("contacts.detach_book_changed"))
    }
    removing.value = null
}
