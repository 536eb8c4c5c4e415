/*
 * Shows a calendar source conflict as a dialog: first the local calendars with their affected
 * records, then the remote sources with their records, deleted sources and a count of deletions.
 * The user can keep the local side, keep the remote side or decide later. The derived lists are
 * built once per snapshot and conflict through remember and are read by the LazyColumn below. The
 * conflict's view must be Complete, because the cast fails otherwise. While busy, dismissing is
 * blocked and the buttons are disabled, and the two choice buttons are also disabled when stale.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.CalendarEventStoreSnapshot
import de.teltedex.caldavmail.domain.CalendarOriginalRemoteView
import de.teltedex.caldavmail.domain.CalendarOriginalSourceConflict
import de.teltedex.caldavmail.domain.MorgaCalendarDefinition
import de.teltedex.caldavmail.domain.affectedLocalRecordIds

@Composable
fun CalendarSourceConflictDialog(
    snapshot: CalendarEventStoreSnapshot,
    conflict: CalendarOriginalSourceConflict,
    stale: Boolean,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onChoose: (Boolean) -> Unit,
) {
    // The cast throws ClassCastException if the view is any other variant, so callers open this
    // dialog only for a complete remote view.
    val remote = remember(conflict) { conflict.view() as CalendarOriginalRemoteView.Complete }
    // For each deleted remote source, the local calendar or tombstone with the same id is used,
    // falling back to a definition named "MOrga" with that id. This keeps one local entry per
    // remote or deleted source.
    val displayedSources = remember(snapshot, conflict) {
        remote.sources.map { it.calendar } + remote.deletedSources.map { deleted ->
            snapshot.calendars.plus(snapshot.calendarTombstones)
                .firstOrNull { it.id == deleted.id }
                ?: MorgaCalendarDefinition(deleted.id, "MOrga")
        }
    }
    // The local records the remote change touches are grouped by sourceId, so each local calendar
    // below looks up its own rows.
    val localBySource = remember(snapshot, conflict) {
        val ids = affectedLocalRecordIds(remote, snapshot.records)
        snapshot.records.filter { it.recordId in ids }.groupBy { it.sourceId }
    }
    val remoteBySource = remember(conflict) {
        remote.records.groupBy { it.sourceId }
    }
    // These are the ids that take part in the conflict, used to decide which deleted local rows
    // are still worth showing.
    val relevantIds = remember(conflict) {
        (conflict.records.map { it.recordId } + conflict.deletions.map { it.id }).toSet()
    }
    val listState = rememberLazyListState()
    // The error text is in item 0, so scrolling there on each new non-null error makes it visible
    // even after the user has scrolled down.
    LaunchedEffect(error) { if (error != null) listState.scrollToItem(0) }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(tr("calendar_core.original_source_conflict")) },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 460.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    // The polite live region lets accessibility services announce the error when
                    // it appears.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
                    Text(tr("calendar_core.source_explanation"))
                    Text(tr("contacts.local_version"), style = MaterialTheme.typography.titleMedium)
                }
                // localSource is null when the calendar exists only as a tombstone or as the
                // "MOrga" fallback.
                displayedSources.forEach { local ->
                    val localSource = snapshot.calendars.firstOrNull { it.id == local.id }
                    // Deleted local rows are shown only when they take part in the conflict.
                    val localRows = localBySource[local.sourceId].orEmpty()
                        .filter { !it.deleted || it.recordId in relevantIds }
                    item {
                        Text(localSource?.name ?: local.name, style = MaterialTheme.typography.titleSmall)
                        if (localSource == null) {
                            // A tombstoned calendar is reported as deleted, while a fallback with
                            // no tombstone is reported as absent.
                            val status = if (snapshot.calendarTombstones.any { it.id == local.id }) {
                                "calendar_core.source_deleted"
                            } else {
                                "calendar_core.source_absent"
                            }
                            Text(tr(status), color = MaterialTheme.colorScheme.error)
                        }
                        // Only non-deleted rows count as events. For example, three rows with one
                        // deleted and shown for relevance give events = 2.
                        Text(tr("calendar_core.source_contents", "events" to localRows.count { !it.deleted }, "documents" to snapshot.originalSources.count { it.sourceId == local.sourceId }))
                    }
                    items(localRows) { RecordRow(it) }
                }
                item { androidx.compose.material3.HorizontalDivider() }
                // Remote sources report their record count and their number of groups as
                // documents.
                remote.sources.forEach { source ->
                    val rows = remoteBySource[source.calendar.sourceId].orEmpty()
                    item {
                        Text(source.calendar.name, style = MaterialTheme.typography.titleSmall)
                        Text(tr("calendar_core.source_contents", "events" to rows.size, "documents" to source.groups.size))
                    }
                    items(rows) { RecordRow(it) }
                }
                remote.deletedSources.forEach { deleted ->
                    item {
                        // first cannot fail here, because displayedSources holds an entry for
                        // every deleted source id.
                        Text(displayedSources.first { it.id == deleted.id }.name, style = MaterialTheme.typography.titleSmall)
                        Text(tr("calendar_core.source_deleted"), color = MaterialTheme.colorScheme.error)
                    }
                }
                // Deletions are shown only as a count, not row by row.
                if (conflict.deletions.isNotEmpty()) item {
                    Text(tr("calendar_core.source_deletions", "count" to conflict.deletions.size))
                }
            }
        },
        confirmButton = {
            Column(horizontalAlignment = Alignment.Start) {
                // onChoose(false) keeps the local original and onChoose(true) keeps the remote
                // one. Both are blocked while stale, so an outdated conflict cannot be resolved.
                TextButton(onClick = { onChoose(false) }, enabled = !busy && !stale) {
                    Text(tr("calendar_core.keep_local_source_original"))
                }
                TextButton(onClick = { onChoose(true) }, enabled = !busy && !stale) {
                    Text(tr("calendar_core.keep_remote_source_original"))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text(tr("calendar_core.decide_later_original"))
            }
        },
    )
}
