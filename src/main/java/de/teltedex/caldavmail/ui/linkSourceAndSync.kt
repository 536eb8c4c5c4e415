/*
 * Syncs, records which CardDAV collection a device contact source maps to, syncs again and closes
 * the chooser. It may then go on to link the source. All UI state comes in as MutableState, so
 * callers see each change.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceUnavailable
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.linkKey

internal suspend fun linkSourceAndSync(
    selection: BookSelection,
    source: DeviceContactSource,
    collection: String,
    controller: MorgaCloudController,
    i18n: MorgaI18n,
    deviceSources: MutableState<DeviceContactSources?>,
    choosing: MutableState<Boolean>,
    linkAfterQuestion: MutableState<Boolean>,
    cardDavChoices: MutableState<List<ContactCardDavOrigin>>,
    bidirectional: MutableState<Boolean>,
    device: DeviceAddressBook?,
    status: MutableState<String?>
) {
    sync(controller, selection, i18n)
    // If the device sources were never read (null), this throws ContactSourceUnavailable after the
    // first sync has already run, and nothing is assigned.
    val key = deviceSources.value?.deviceKey ?: throw ContactSourceUnavailable()
    // The link key is derived from the device key, so the same source yields different keys on
    // different devices.
    selection.repository.assignContactCardDavOrigin(key, source.linkKey(key), source.label, collection)
    // A second sync follows so the assignment just stored is included.
    sync(controller, selection, i18n)
    choosing.value = false
    // Continue with linking the source if that was requested before the question
    if (linkAfterQuestion.value) linkSource(selection, controller, i18n, deviceSources, cardDavChoices, bidirectional, choosing, device, status, source)
}
