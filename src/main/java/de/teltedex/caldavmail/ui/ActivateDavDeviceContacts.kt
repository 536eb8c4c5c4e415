/*
 * Checks container permission first, then builds a contact activation from the journal, device,
 * repository, gateway, controller and containers and resumes it for the binding's id and
 * generation, setting a localized pending message when the resume does not succeed.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AddressBookGateway
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactActivation
import de.teltedex.caldavmail.domain.DavDeviceContactController
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal suspend fun activateDavDeviceContacts(
    journal: EncryptedDavDeviceBindings,
    device: String,
    repository: AddressBookRepository,
    gateway: AddressBookGateway,
    controller: DavDeviceContactController,
    containers: DavDeviceContainers,
    binding: DavDeviceBinding,
    i18n: MorgaI18n,
    errorState: MutableState<String?>,
    permission: suspend (DavDeviceContainers) -> Boolean,
) {
    // Throws IllegalStateException with this key when permission is refused, before any activation
    // is built.
    check(permission(containers)) { "dav_device.permission" }
    val activation =
        DavDeviceContactActivation(journal, device, repository, gateway, controller, containers)
    // A false result throws nothing; it only fills the error state.
    if (!activation.resume(binding.id, binding.generation, true))
        errorState.value = i18n.text("contacts.device_bridge_pending")
}
