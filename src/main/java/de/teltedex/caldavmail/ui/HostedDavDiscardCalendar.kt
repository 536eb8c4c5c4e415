/*
 * Suspends while the controller discards the moved local calendar belonging to the given conflict;
 * nothing is returned.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict

internal suspend fun hostedDavDiscardCalendar(controller: MorgaCloudController, conflict: MorgaDavCalendarConflict) {
    controller.discardMovedLocalCalendar(conflict)
}
