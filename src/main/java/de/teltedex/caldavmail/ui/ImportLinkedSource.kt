/*
 * Imports contacts from the device source that a link points to into the selected book. It rereads
 * the device sources, resolves the link against them, syncs with the cloud and then runs the
 * import.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.ContactSourceUnavailable
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun importLinkedSource(
    link: ContactSourceLink,
    device: DeviceAddressBook?,
    deviceSources: MutableState<DeviceContactSources?>,
    cloud: MorgaCloudController,
    target: BookSelection,
    i18n: MorgaI18n,
    status: MutableState<String?>
) {
    readSources(device, deviceSources, true)
    // Fails with ContactSourceUnavailable before any sync when no sources were read or none
    // matches the link.
    val source = deviceSources.value?.sourceFor(link)
        ?: throw ContactSourceUnavailable()
    sync(cloud, target, i18n)
    runSourceImport(device, target, i18n, cloud, status, link, source)
}
