/*
 * Resolves a contact conflict with the given choice through the controller, matching
 * resolveCalendarConflict for contacts.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavConflictResolution
import de.teltedex.caldavmail.domain.MorgaDavContactConflict

internal suspend fun resolveContactConflict(
    controller: MorgaCloudController,
    conflict: MorgaDavContactConflict,
    choice: MorgaDavConflictResolution,
) {
    controller.resolveHostedDavContactConflict(conflict, choice)
}
