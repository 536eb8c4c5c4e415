/*
 * Handles the user's pick of a device contact source for a book. After a sync and a fresh read of
 * the sources, it either opens the origin question by setting UI state or links the source
 * directly through linkSource.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceUnavailable
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.hasExternalAccount
import de.teltedex.caldavmail.domain.linkKey

internal suspend fun pickContactSource(
    target: BookSelection, deviceContactKey: String, cloud: MorgaCloudController,
    i18n: MorgaI18n, device: DeviceAddressBook?,
    deviceSources: MutableState<DeviceContactSources?>,
    source: DeviceContactSource, assigning: MutableState<Boolean>,
    linkAfterQuestion: MutableState<Boolean>,
    originChoice: MutableState<DeviceContactSource?>,
    cardDavChoices: MutableState<List<ContactCardDavOrigin>>,
    bidirectional: MutableState<Boolean>,
    choosing: MutableState<Boolean>, status: MutableState<String?>
) {
    sync(cloud, target, i18n)
    readSources(device, deviceSources)
    // Resolves the picked source again from freshly read data. It fails if the sources now belong
    // to another device contact or the key is gone.
    val current = deviceSources.value
        ?.takeIf { it.deviceKey == deviceContactKey }?.sources?.firstOrNull { it.key == source.key }
        ?: throw ContactSourceUnavailable()
    // When not assigning, the flow stops here only for external-account sources that have no
    // stored CardDAV origin; every other source falls through to linkSource.
    if (!assigning.value) {
        if (current.hasExternalAccount) {
            val key = current.linkKey(deviceContactKey)
            // Without a known CardDAV origin the user has to choose one first.
            if (target.repository.contactCardDavOrigin(deviceContactKey, key) == null) {
                // Assigning is false in this branch, so this stores true.
                linkAfterQuestion.value = !assigning.value
                originChoice.value = current
                return
            }
        }
    } else {
        // Assigning always opens the question, and here this stores false.
        linkAfterQuestion.value = !assigning.value
        originChoice.value = current
        return
    }
    // Reached only when no question was opened.
    linkSource(
        target, cloud, i18n, deviceSources, cardDavChoices, bidirectional,
        choosing, device, status, current
    )
}
