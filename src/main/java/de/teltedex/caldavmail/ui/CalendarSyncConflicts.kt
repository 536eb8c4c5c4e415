/*
 * Shows the calendar's sync conflicts and lets the user settle them one at a time.
 * CalendarSyncConflictReview watches the store's change revision and reloads a snapshot each time
 * it changes. It builds a conflict overview from that snapshot and offers a button showing the
 * conflict count. Tapping the button opens either a source-conflict dialog or a side-by-side event
 * comparison. Each resolution runs in a coroutine guarded by one shared busy flag. A staleness
 * check disables resolution once the stored data no longer matches what the dialog shows.
 * CalendarSyncVersion renders one side of that comparison.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarConflictChanged
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarEventStoreCodec
import de.teltedex.caldavmail.domain.CalendarEventStoreSnapshot
import de.teltedex.caldavmail.domain.CalendarOriginalSourceConflict
import de.teltedex.caldavmail.domain.StoredCalendarEvent
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.calendarCloudConflictOverview
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
fun CalendarSyncConflictReview(store: CalendarEventStore) {
    MorgaHostedDavConflictReview("calendar")
    // Each new revision value restarts the LaunchedEffect below, so the snapshot is reloaded after
    // every store change.
    val revision by store.changes.collectAsState()
    val scope = rememberCoroutineScope()
    // Starts as null until the first load finishes; while it is null the overview is null and no
    // review button appears.
    var snapshot by remember(store) {
        mutableStateOf<CalendarEventStoreSnapshot?>(null)
    }
    // The overview is rebuilt only when the snapshot instance changes, not on every recomposition.
    val overview = remember(snapshot) {
        snapshot?.calendarCloudConflictOverview()
    }
    val conflicts = overview?.events.orEmpty()
    var review by remember(store) {
        mutableStateOf<StoredCalendarEvent?>(null)
    }
    var sourceReview by remember(store) {
        mutableStateOf<Pair<CalendarEventStoreSnapshot, CalendarOriginalSourceConflict>?>(null)
    }
    // One flag is shared by both dialogs, so a running resolution blocks further choices and
    // blocks dismissal in either dialog.
    var busy by remember {
        mutableStateOf(false)
    }
    var error by remember {
        mutableStateOf<String?>(null)
    }

    // Cancellation is rethrown so the effect stops cleanly when its keys change or it leaves
    // composition. Other failures become a UI error while the previous snapshot stays in place.
    LaunchedEffect(store, revision) {
        try {
            snapshot = store.snapshot()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error = failure.safeUiError()
        }
    }
    if (overview != null && overview.count > 0) {
        TextButton(
            onClick = {
                val currentSnapshot = snapshot
                if (currentSnapshot != null) {
                    // Source conflicts take priority over single-event conflicts, and only the
                    // first entry of either list is opened. Opening the dialog also clears any old
                    // error.
                    val sourceConflict = overview.sources.firstOrNull()
                    if (sourceConflict != null) {
                        sourceReview = currentSnapshot to sourceConflict
                    } else {
                        review = conflicts.firstOrNull()
                    }
                    error = null
                }
            },
        ) {
            Text(
                tr("calendar_core.review", "count" to overview.count),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
    // The pair keeps the snapshot the conflict was read from, which makes later staleness
    // detection possible.
    sourceReview?.let { entry ->
        val (expectedSnapshot, conflict) = entry
        val changedMessage = tr("calendar_core.changed")
        // After any reload, a snapshot that is not equal to the captured one marks the dialog
        // stale. It then shows the changed message, and onChoose does nothing.
        val stale = snapshot != expectedSnapshot
        CalendarSourceConflictDialog(
            expectedSnapshot,
            conflict = conflict,
            stale = stale,
            busy = busy,
            error = if (stale) changedMessage else error,
            onDismiss = {
                if (!busy) {
                    // Dismissal is ignored while a resolution is running, so the dialog cannot
                    // vanish mid-operation.
                    sourceReview = null
                }
            },
            onChoose = { useRemote ->
                if (!busy && !stale) {
                    busy = true
                    scope.launch {
                        // The state setters are passed in as callbacks, so the helper can close
                        // the dialog, report errors and clear busy from within the coroutine.
                        resolveSourceConflict(
                            store = store,
                            expected = expectedSnapshot,
                            conflict = conflict,
                            useRemote = useRemote,
                            changed = changedMessage,
                            sourceReview = { sourceReview = it },
                            error = { error = it },
                            busy = { busy = it },
                        )
                    }
                }
            },
        )
    }
    review?.let { local ->
        val remote = requireNotNull(local.conflict)
        // A deleted remote version has no payload to decode, so it is passed on as null and
        // rendered as deleted.
        val remoteEvent = if (remote.deleted) {
            null
        } else {
            CalendarEventStoreCodec.decodeRecord(remote.payload, remote.revision, false)
        }
        // The reviewed conflict is stale once the stored record no longer matches it.
        val current = conflicts.firstOrNull { it.recordId == local.recordId }
        // The dialog is stale unless a record with the same id is still listed with an equal
        // localVersion and an equal conflict. For example, if a sync moves localVersion from 3 to
        // 4, stale becomes true and both choice buttons are disabled.
        val stale = !(current != null &&
            current.localVersion == local.localVersion &&
            current.conflict == local.conflict)
        val changedMessage = tr("calendar_core.changed")
        fun choose(useRemote: Boolean) {
            if (busy || stale) {
                return
            }
            // Setting busy before launching means a second tap is rejected by the guard above.
            busy = true
            scope.launch {
                try {
                    store.resolveCloudConflict(local, useRemote)
                    // The dialog closes only after a successful resolution; on failure it stays
                    // open with the error shown.
                    review = null
                    error = null
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Exception) {
                    // A CalendarConflictChanged failure shows the same message as local staleness
                    // detection; any other failure gets a generic UI-safe text.
                    error = when (failure) {
                        is CalendarConflictChanged -> changedMessage
                        else -> failure.safeUiError()
                    }
                } finally {
                    // Runs on success, failure and cancellation alike, so the buttons never stay
                    // disabled.
                    busy = false
                }
            }
        }
        // The stale message replaces any earlier error.
        val visibleError = if (stale) changedMessage else error
        val comparisonScrollState = rememberScrollState()
        // The error text sits at the top of the scrolling column, so scrolling to 0 makes a new
        // message visible.
        LaunchedEffect(visibleError) {
            if (visibleError != null) {
                comparisonScrollState.scrollTo(0)
            }
        }
        AlertDialog(
            onDismissRequest = {
                if (!busy) {
                    review = null
                }
            },
            confirmButton = {
                Column {
                    // false keeps the local version; true, on the next button, takes the remote
                    // one.
                    TextButton(
                        onClick = { choose(false) },
                        enabled = !busy && !stale,
                    ) {
                        Text(tr("contacts.keep_local"))
                    }
                    TextButton(
                        onClick = { choose(true) },
                        enabled = !busy && !stale,
                    ) {
                        Text(tr("contacts.use_remote"))
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { review = null },
                    enabled = !busy,
                ) {
                    Text(tr("action.cancel"))
                }
            },
            title = {
                Text(tr("contacts.sync_conflict"))
            },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 460.dp)
                        .verticalScroll(comparisonScrollState),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    visibleError?.let { message ->
                        Text(
                            message,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.semantics {
                                // A polite live region lets accessibility services announce a
                                // newly appearing error.
                                liveRegion = LiveRegionMode.Polite
                            },
                        )
                    }
                    Text(tr("calendar_core.explanation"))
                    Text(
                        tr("contacts.local_version"),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    CalendarSyncVersion(local.event, deleted = local.deleted)
                    HorizontalDivider()
                    Text(
                        tr("contacts.remote_version"),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    CalendarSyncVersion(
                        event = remoteEvent?.event,
                        deleted = remote.deleted,
                    )
                }
            },
        )
    }
}

@Composable
fun CalendarSyncVersion(event: CalendarEvent?, deleted: Boolean) {
    // A deleted or missing event shows only the deleted label and nothing else.
    if (deleted || event == null) {
        Text(
            tr("calendar_core.deleted"),
            color = MaterialTheme.colorScheme.error,
        )
        return
    }
    Text(
        event.title,
        style = MaterialTheme.typography.titleMedium,
    )
    Text(event.sourceName)
    // Both date-time strings are built every time but are used only for events that are not
    // all-day.
    val time = "${calendarInputDate(event.startEpochMillis)} ${calendarInputTime(event.startEpochMillis)}"
    val endTime = "${calendarInputDate(event.endEpochMillis)} ${calendarInputTime(event.endEpochMillis)}"
    Text(
        if (event.allDay) {
            "${displayStartDate(event)} – ${displayEndDate(event)} · ${tr("calendar.all_day")}"
        } else {
            "$time – $endTime"
        },
    )
    if (event.timeZoneId.isNotBlank()) {
        Text(event.timeZoneId)
    }
    if (event.location.isNotBlank()) {
        Text(event.location)
    }
    if (event.description.isNotBlank()) {
        Text(event.description)
    }
    if (event.organizer.isNotBlank()) {
        Text(tr("calendar.organizer", "organizer" to event.organizer))
    }
    if (event.attendees.isNotEmpty()) {
        Text(
            tr("calendar.participants"),
            style = MaterialTheme.typography.labelLarge,
        )
        event.attendees.forEach { address ->
            val status = event.attendeeStatuses[address]
            // The optional suffix is appended after any status. An optional attendee who accepted
            // reads as the address, then the accepted label, then the optional label.
            val role = when {
                event.optionalAttendees.contains(address) -> " · " + tr("calendar_core.optional")
                else -> ""
            }
            Text(
                address + when (status) {
                    InvitationAnswer.ACCEPTED -> " · " + tr("calendar.participant_status_accepted") + role
                    InvitationAnswer.TENTATIVE -> " · " + tr("calendar.participant_status_tentative") + role
                    InvitationAnswer.DECLINED -> " · " + tr("calendar.participant_status_declined") + role
                    // With no recorded status, only the role suffix follows the address, and that
                    // suffix may be empty.
                    null -> role
                },
            )
        }
    }
    event.recurrenceRule?.let { Text(it) }
    event.recurrenceId?.let {
        Text(tr("calendar_core.occurrence", "value" to it))
    }
    // A null reminder shows the no-reminder text instead of a minute count.
    Text(
        event.reminderMinutes?.let { tr("calendar.reminder_minutes", "count" to it) }
            ?: tr("calendar.reminder_none"),
    )
    if (event.attachments.isNotEmpty()) {
        Text(
            tr("calendar.attachments"),
            style = MaterialTheme.typography.labelLarge,
        )
        event.attachments.forEach { attachment ->
            Text("${attachment.fileName} · ${attachment.mimeType} · ${attachment.size}")
        }
    }
    // A cancellation adds a line carrying its comment.
    event.cancellation?.let { cancellation ->
        Text(tr("calendar_core.cancelled", "comment" to cancellation.comment))
    }
}
