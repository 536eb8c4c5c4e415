/*
 * Suspends while the controller discards the moved local contact belonging to the given conflict;
 * nothing is returned.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavContactConflict

internal suspend fun hostedDavDiscardContact(controller: MorgaCloudController, conflict: MorgaDavContactConflict) {
    controller.discardMovedLocalContact(conflict)
}
