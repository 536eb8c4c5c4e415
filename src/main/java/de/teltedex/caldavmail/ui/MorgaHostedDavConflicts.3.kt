/*
 * Shows the hosted DAV conflict-review controls by passing the status, the busy flag and the
 * suspend callbacks for refresh, resolve, discard, copy and team conflicts straight to
 * HostedDavActorConflictControls, inside a key built from the status's user and identity. Two
 * private helpers read the current value out of Compose State holders.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavConflictResolution
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavCopyResult
import de.teltedex.caldavmail.domain.MorgaDavCopySource
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict
import de.teltedex.caldavmail.domain.MorgaHostedDavStatus

/**
 * Returns the holder's current value; when called during composition the read is tracked, so a
 * change triggers recomposition.
 */
private fun morgaHostedDavConflictReviewIdentity(identityDelegate: State<Long>): Long =
    identityDelegate.value

private fun morgaHostedDavConflictReviewStatus(
    statusDelegate: State<MorgaHostedDavStatus>,
): MorgaHostedDavStatus {
    // The by delegate calls the imported getValue, so this read is the same as
    // statusDelegate.value.
    val status by statusDelegate
    return status
}

/**
 * The discard, copy and team callbacks default to null, so callers may leave them out.
 */
@Composable
fun MorgaHostedDavConflictControls(
    status: MorgaHostedDavStatus?,
    busy: Boolean,
    onRefresh: suspend () -> Unit,
    onContact: suspend (MorgaDavContactConflict, MorgaDavConflictResolution) -> Unit,
    onCalendar: suspend (MorgaDavCalendarConflict, MorgaDavConflictResolution) -> Unit,
    onDiscardContact: (suspend (MorgaDavContactConflict) -> Unit)? = null,
    onDiscardCalendar: (suspend (MorgaDavCalendarConflict) -> Unit)? = null,
    onDiscardLocalContact: (suspend (MorgaDavContactConflict) -> Unit)? = null,
    onDiscardLocalCalendar: (suspend (MorgaDavCalendarConflict) -> Unit)? = null,
    onCopyContact: (suspend (MorgaDavContactConflict, MorgaDavCopySource) -> MorgaDavCopyResult)? = null,
    onCopyCalendar: (suspend (MorgaDavCalendarConflict, MorgaDavCopySource) -> MorgaDavCopyResult)? = null,
    onTeam: (suspend (MorgaDavTeamConflict, MorgaDavConflictResolution) -> Unit)? = null,
) {
    // Keyed by user and identity so the controls' state is reset when the account changes.
    key(status?.userId, status?.identity) {
        // Changing the identity from 5 to 6 under the same user changes the key, so state
        // remembered in here is dropped and rebuilt; a null status gives the key (null, null).
        HostedDavActorConflictControls(
            status = status,
            busy = busy,
            onRefresh = onRefresh,
            onContact = onContact,
            onCalendar = onCalendar,
            onDiscardContact = onDiscardContact,
            onDiscardCalendar = onDiscardCalendar,
            onDiscardLocalContact = onDiscardLocalContact,
            onDiscardLocalCalendar = onDiscardLocalCalendar,
            onCopyContact = onCopyContact,
            onCopyCalendar = onCopyCalendar,
            onTeam = onTeam,
        )
    }
}
