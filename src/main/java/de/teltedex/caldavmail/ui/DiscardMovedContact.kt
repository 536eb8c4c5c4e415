/*
 * Hands a moved contact conflict to the controller for discarding, suspending until that call
 * returns.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavContactConflict

internal suspend fun discardMovedContact(
    controller: MorgaCloudController,
    conflict: MorgaDavContactConflict,
) {
    controller.discardMovedHostedDavContact(conflict)
}
