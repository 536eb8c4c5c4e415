/*
 * Holds the dialog's UI state accessors and the suspend actions that work on it. Each value lives
 * in a Compose MutableState supplied by the caller; the get/set helpers only read or replace its
 * value, so a write recomposes whatever reads that state. sync checks that the saved session still
 * belongs to the chosen address book, then synchronizes it with the default repository. message
 * turns a failure into user-facing text through contactSyncError. readSources clears the
 * device-source state, optionally asks for permission, then stores the freshly read sources.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.readDeviceContactSources

private fun getLinks(links: MutableState<List<ContactSourceLink>>): List<ContactSourceLink> =
    links.value

private fun setLinks(links: MutableState<List<ContactSourceLink>>, value: List<ContactSourceLink>) {
    links.value = value
}

fun getDeviceSources(deviceSources: MutableState<DeviceContactSources?>): DeviceContactSources? =
    deviceSources.value

private fun setDeviceSources(
    deviceSources: MutableState<DeviceContactSources?>,
    sources: DeviceContactSources?
) {
    deviceSources.value = sources
}

private fun getBusy(busy: MutableState<Boolean>): Boolean =
    busy.value

private fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun getChoosing(choosing: MutableState<Boolean>): Boolean =
    choosing.value

fun setChoosing(choosing: MutableState<Boolean>, value: Boolean) {
    choosing.value = value
}

fun getAssigning(assigning: MutableState<Boolean>): Boolean =
    assigning.value

fun setAssigning(assigning: MutableState<Boolean>, value: Boolean) {
    assigning.value = value
}

private fun getBidirectional(bidirectional: MutableState<Boolean>): Boolean =
    bidirectional.value

fun setBidirectional(bidirectional: MutableState<Boolean>, value: Boolean) {
    bidirectional.value = value
}

private fun getError(error: MutableState<String?>): String? =
    error.value

private fun getStatus(status: MutableState<String?>): String? =
    status.value

private fun getOriginChoice(originChoice: MutableState<DeviceContactSource?>): DeviceContactSource? =
    originChoice.value

fun setOriginChoice(
    originChoice: MutableState<DeviceContactSource?>,
    source: DeviceContactSource?
) {
    originChoice.value = source
}

fun getLinkAfterQuestion(linkAfterQuestion: MutableState<Boolean>): Boolean =
    linkAfterQuestion.value

fun setLinkAfterQuestion(linkAfterQuestion: MutableState<Boolean>, value: Boolean) {
    linkAfterQuestion.value = value
}

private fun getCardDavChoices(cardDavChoices: MutableState<List<ContactCardDavOrigin>>): List<ContactCardDavOrigin> =
    cardDavChoices.value

private fun setCardDavChoices(
    cardDavChoices: MutableState<List<ContactCardDavOrigin>>,
    list: List<ContactCardDavOrigin>
) {
    cardDavChoices.value = list
}

private fun getBlockedLinks(blockedLinks: MutableState<Map<String, String>>): Map<String, String> =
    blockedLinks.value

private fun setBlockedLinks(blockedLinks: MutableState<Map<String, String>>, map: Map<String, String>) {
    blockedLinks.value = map
}

internal suspend fun sync(cloud: MorgaCloudController, target: BookSelection, i18n: MorgaI18n) {
    // A missing session makes session?.userId null, so the check below fails for any non-null
    // scope and the call throws before anything is synchronized.
    val session = cloud.loadSavedSession()
    // The signed-in account must still own the selected address book
    if (session?.userId != target.repository.scope) {
        val text = i18n.text("contacts.exchange_account_changed")
        throw IllegalStateException(text.toString())
    }

    // Exceptions from this call are not caught here and reach the caller, which can turn them into
    // text with message.
    cloud.synchronizeAddressBooks(target.repository, defaultAddressBookRepository())
}

/**
 * Swaps the argument order when delegating, so callers use the same i18n-first shape as the other
 * functions here.
 */
internal fun message(i18n: MorgaI18n, failure: Exception): String =
    contactSyncError(failure, i18n)

internal suspend fun readSources(
    device: DeviceAddressBook?,
    deviceSources: MutableState<DeviceContactSources?>,
    requestPermission: Boolean = false
) {
    // Resetting to null first means readers of this state see no sources, rather than the previous
    // result, while the read runs; if the read throws, the state stays null.
    setDeviceSources(deviceSources, null as DeviceContactSources?)

    // The permission request is skipped unless the caller asks for it and a device address book
    // exists.
    if (requestPermission && device != null) {
        device.requestPermission()
    }

    // This runs even when device is null, because readDeviceContactSources is an extension on the
    // nullable receiver; only the permission step depends on device being present.
    val sources = device.readDeviceContactSources()
    setDeviceSources(deviceSources, sources)
}
