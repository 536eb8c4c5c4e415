/*
 * Compose helpers for a hosted DAV conflict review screen. Label composables show translated
 * review titles for contact, calendar and team conflicts. Select helpers store the picked conflict
 * and clear error and notice text. A help section stacks an optional error, a changed warning and
 * copy guidance. All state lives in MutableState holders owned by the caller.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict

@Composable
private fun RowScope.ReviewContactLabel(conflict: MorgaDavContactConflict) {
    // Prefers the local display name, then the remote one, and passes an empty string when both
    // are missing.
    Text(tr("hosted_dav.review_contact", "name" to (conflict.local?.displayName ?: conflict.remote?.displayName ?: "")))
}

@Composable
private fun RowScope.ReviewCalendarLabel(conflict: MorgaDavCalendarConflict) {
    Text(tr("hosted_dav.review_calendar", "name" to hostedDavCalendarTitle(conflict)))
}

private fun selectCalendarConflict(
    conflict: MutableState<MorgaDavCalendarConflict?>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    selected: MorgaDavCalendarConflict
) {
    // The error and notice are cleared with each selection, so messages from an earlier conflict
    // do not carry over.
    conflict.calendar = selected
    error.error = null
    notice.notice = null
}

@Composable
private fun RowScope.ReviewTeamLabel(conflict: MorgaDavTeamConflict) = Text(
    tr("hosted_dav.review_calendar", "name" to hostedDavCalendarTitle(conflict.local ?: conflict.remote, conflict.interpretationTimeZone, conflict.uri))
)

private fun selectTeamConflict(
    conflict: MutableState<MorgaDavTeamConflict?>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    selected: MorgaDavTeamConflict
) {
    conflict.team = selected; error.error = null; notice.notice = null
}

@Composable
private fun CopyHelpSection(stale: Boolean, targetName: String?, error: MutableState<String?>) = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // The error line appears only while an error is set. The stale warning below it depends only
    // on the stale argument.
    error.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (stale) Text(tr("calendar_core.changed"), color = MaterialTheme.colorScheme.error)
    Text(tr("hosted_dav.copy_help", "name" to (targetName ?: "")))
}

internal fun cancelConfirmation(
    discard: MutableState<Boolean>,
    localDiscard: MutableState<Boolean>
) {
    // Both confirmation flags are reset together, so cancelling leaves neither discard
    // confirmation pending.
    discard.confirmDiscard = false; localDiscard.confirmLocalDiscard = false
}

@Composable
private fun ConfirmLocalDiscardTitle(confirm: MutableState<Boolean>) =
    Text(tr(if (confirm.confirmLocalDiscard) "hosted_dav.discard_local_title" else "hosted_dav.discard_moved_title"))
