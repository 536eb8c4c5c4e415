/*
 * Passes a reviewed contact conflict and a copy source straight to the controller's moved hosted
 * DAV contact copy, and returns its copy result unchanged once that call completes.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavCopyResult
import de.teltedex.caldavmail.domain.MorgaDavCopySource

internal suspend fun hostedDavCopyContact(
    controller: MorgaCloudController,
    reviewed: MorgaDavContactConflict,
    source: MorgaDavCopySource,
): MorgaDavCopyResult = controller.copyMovedHostedDavContact(reviewed, source)
