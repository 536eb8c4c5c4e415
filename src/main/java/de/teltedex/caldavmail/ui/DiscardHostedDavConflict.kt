/*
 * Suspends while the controller discards the moved hosted DAV calendar behind the given conflict.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict

internal suspend fun discardHostedDavConflict(
    controller: MorgaCloudController,
    conflict: MorgaDavCalendarConflict
) {
    controller.discardMovedHostedDavCalendar(conflict)
}
