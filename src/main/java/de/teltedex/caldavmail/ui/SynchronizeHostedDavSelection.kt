/*
 * Synchronizes the selected hosted DAV data through the controller, without reloading settings.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun synchronizeHostedDavSelection(controller: MorgaCloudController) {
    controller.synchronizeHostedDavSelected()
}
