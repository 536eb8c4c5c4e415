/*
 * Shows the hosted DAV conflicts for the signed-in identity and routes each user decision to the
 * cloud controller. Two shared flows are collected: the hosted DAV status and the current
 * identity. A status is dropped when it belongs to another identity, and its lists are then
 * trimmed by kind. Every callback passed to the controls is a remembered suspend lambda that
 * forwards its arguments unchanged to one controller method.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavConflictResolution
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavCopyResult
import de.teltedex.caldavmail.domain.MorgaDavCopySource
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.morgaCloudIdentityChanges
import de.teltedex.caldavmail.domain.morgaHostedDavStatus

// Shows the hosted DAV conflicts of the current identity; a calendar review hides contacts,
// an address book review hides calendars and teams.
@Composable
fun MorgaHostedDavConflictReview(kind: String) {
    // The controller is created once and kept across recompositions, and it is also the key for
    // every remembered callback below, so those lambdas keep the same identity while it lives.
    val controller = remember { defaultMorgaCloudController() }
    // Each flow is collected as Compose state, so a change to either the status or the identity
    // recomposes this review.
    val status by morgaHostedDavStatus.collectAsState()
    val identity by morgaCloudIdentityChanges.collectAsState()
    // If the status carries a different identity than the current one, current becomes null rather
    // than showing another account's conflicts. For example, kind "calendar" empties contacts but
    // keeps calendars and teams. Any kind other than "calendar" or "addressbook" keeps all three
    // lists. copy leaves the other status fields unchanged.
    val current = status?.takeIf { it.identity == identity }?.let { value ->
        value.copy(
            contacts = value.contacts.takeUnless { kind == "calendar" } ?: emptyList(),
            calendars = value.calendars.takeUnless { kind == "addressbook" } ?: emptyList(),
            teams = value.teams.takeUnless { kind == "addressbook" } ?: emptyList()
        )
    }
    // busy is always false from here. The two copy callbacks hand the controller's
    // MorgaDavCopyResult back to the controls, while every other callback returns Unit.
    MorgaHostedDavConflictControls(
        status = current,
        busy = false,
        onRefresh = remember<suspend () -> Unit>(controller) { { controller.synchronizeHostedDavSelected() } },
        onContact = remember<suspend (MorgaDavContactConflict, MorgaDavConflictResolution) -> Unit>(controller) {
            { conflict, resolution ->
                controller.resolveHostedDavContactConflict(conflict, resolution)
            }
        },
        onCalendar = remember<suspend (MorgaDavCalendarConflict, MorgaDavConflictResolution) -> Unit>(controller) {
            { conflict, resolution ->
                controller.resolveHostedDavCalendarConflict(conflict, resolution)
            }
        },
        onDiscardContact = remember<suspend (MorgaDavContactConflict) -> Unit>(controller) {
            { conflict ->
                controller.discardMovedHostedDavContact(conflict)
            }
        },
        onDiscardCalendar = remember<suspend (MorgaDavCalendarConflict) -> Unit>(controller) {
            { conflict ->
                controller.discardMovedHostedDavCalendar(conflict)
            }
        },
        onDiscardLocalContact = remember<suspend (MorgaDavContactConflict) -> Unit>(controller) {
            { conflict ->
                controller.discardMovedLocalContact(conflict)
            }
        },
        onDiscardLocalCalendar = remember<suspend (MorgaDavCalendarConflict) -> Unit>(controller) {
            { conflict ->
                controller.discardMovedLocalCalendar(conflict)
            }
        },
        onCopyContact = remember<suspend (MorgaDavContactConflict, MorgaDavCopySource) -> MorgaDavCopyResult>(controller) {
            { conflict, source ->
                controller.copyMovedHostedDavContact(conflict, source)
            }
        },
        onCopyCalendar = remember<suspend (MorgaDavCalendarConflict, MorgaDavCopySource) -> MorgaDavCopyResult>(controller) {
            { conflict, source ->
                controller.copyMovedHostedDavCalendar(conflict, source)
            }
        },
        onTeam = remember<suspend (MorgaDavTeamConflict, MorgaDavConflictResolution) -> Unit>(controller) {
            { conflict, resolution ->
                controller.resolveHostedDavTeamConflict(conflict, resolution)
            }
        }
    )
}
