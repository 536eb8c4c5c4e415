/*
 * Creates a managed book, tries to publish it on the device, then syncs it with the cloud.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DeviceBookPublishing
import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun createAndPublishBook(
    name: String,
    cloud: MorgaCloudController,
    publishing: DeviceBookPublishing?,
    i18n: MorgaI18n,
    status: MutableState<String?>
) {
    val target = createManagedMorgaBook(name, cloud)
    // A failed publish only sets a permission message, and the sync below still runs.
    if (!publishNewMorgaBook(publishing, i18n)) {
        status.value = i18n.text("contacts.android_permission")
    }
    syncManagedMorgaBook(cloud, target)
}
