/*
 * Passes a reviewed team conflict and the chosen resolution to the controller, suspending until it
 * resolves the conflict; the caller gets no result back.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavConflictResolution
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict

internal suspend fun hostedDavResolveTeamConflict(
    controller: MorgaCloudController,
    reviewed: MorgaDavTeamConflict,
    choice: MorgaDavConflictResolution,
) {
    controller.resolveHostedDavTeamConflict(reviewed, choice)
}
