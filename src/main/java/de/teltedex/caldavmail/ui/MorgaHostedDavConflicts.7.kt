package de.teltedex.caldavmail.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict

// Scrollable body of the conflict controls: the error text, the help text chosen for the
// current conflict state, and the local and remote versions of a contact, calendar and team conflict.
// HostedDavCalendarVersion(raw: String, context: String) is declared elsewhere in this file.
@Composable
private fun HostedDavActorConflictContent(
    scroll: ScrollState,
    stale: Boolean,
    moved: Boolean,
    collision: Boolean,
    errorState: MutableState<String?>,
    contactState: MutableState<MorgaDavContactConflict?>,
    calendarState: MutableState<MorgaDavCalendarConflict?>,
    teamState: MutableState<MorgaDavTeamConflict?>,
) {
    // Reading the states through delegates inside the composable makes this body recompose
    // whenever any of them is replaced.
    val error by errorState
    val contact by contactState
    val calendar by calendarState
    val team by teamState
    // The 460.dp height cap gives the column a bounded height, so longer content scrolls instead
    // of growing the dialog.
    Column(
        modifier = Modifier
            .heightIn(max = 460.dp)
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        // The stale warning appears in addition to the help text, never instead of it.
        if (stale) {
            Text(tr("calendar_core.changed"), color = MaterialTheme.colorScheme.error)
        }
        Text(
            tr(
                when {
                    // Moved is checked before collision, so when both flags are set only the moved
                    // help text is shown.
                    moved -> "hosted_dav.moved_help"
                    collision -> "hosted_dav.collision_help"
                    else -> "hosted_dav.conflict_help"
                }
            )
        )

        Text(tr("contacts.local_version"), style = MaterialTheme.typography.titleSmall)
        contact?.let { selected ->
            // A missing local card means the contact was deleted locally.
            selected.local?.let {
                Text(it.displayName)
                ContactProperties(it)
            } ?: Text(tr("contacts.deleted_version"))
        }
        // Calendar and team conflicts render independently, so if more than one state is set,
        // their versions stack under the same heading.
        calendar?.let { HostedDavCalendarVersion(it.local, it.interpretationTimeZone) }
        team?.let { HostedDavCalendarVersion(it.local, it.interpretationTimeZone) }

        HorizontalDivider()

        Text(tr("hosted_dav.remote_version"), style = MaterialTheme.typography.titleSmall)
        contact?.let { selected ->
            // A missing remote card means the contact was deleted on the server.
            selected.remote?.let {
                Text(it.displayName)
                ContactProperties(it)
            } ?: Text(tr("contacts.deleted_version"))
        }
        // Keep this order matching the local section so both versions line up for comparison.
        calendar?.let { HostedDavCalendarVersion(it.remote, it.interpretationTimeZone) }
        team?.let { HostedDavCalendarVersion(it.remote, it.interpretationTimeZone) }
    }
}
