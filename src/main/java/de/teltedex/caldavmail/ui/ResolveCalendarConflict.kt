/*
 * Applies the given resolution to a calendar conflict through the controller, suspending until
 * that call completes.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavConflictResolution

internal suspend fun resolveCalendarConflict(
    controller: MorgaCloudController,
    conflict: MorgaDavCalendarConflict,
    choice: MorgaDavConflictResolution,
) {
    controller.resolveHostedDavCalendarConflict(conflict, choice)
}
