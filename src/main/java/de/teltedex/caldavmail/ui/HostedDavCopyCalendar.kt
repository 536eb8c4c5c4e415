/*
 * Passes a reviewed calendar conflict and a copy source straight to the controller's moved hosted
 * DAV calendar copy, and returns its copy result unchanged once that call completes.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavCopyResult
import de.teltedex.caldavmail.domain.MorgaDavCopySource

internal suspend fun hostedDavCopyCalendar(
    controller: MorgaCloudController,
    reviewed: MorgaDavCalendarConflict,
    source: MorgaDavCopySource,
): MorgaDavCopyResult = controller.copyMovedHostedDavCalendar(reviewed, source)
