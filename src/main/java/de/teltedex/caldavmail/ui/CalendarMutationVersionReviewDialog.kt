/*
 * Shows a button counting the queued CalDAV saves that wait for a version review, and for the
 * picked one a dialog that sets the queued local event beside the server's current copy. The
 * waiting list is read again off the main thread each time the mutation queue's changes flow
 * emits. Opening an entry loads its review, and both choices go through choose, which checks the
 * entry before acting, removes it from the queue and closes the dialog. While a choice runs,
 * loading disables every button and blocks dismissal.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarMutationType
import de.teltedex.caldavmail.domain.CalendarMutationVersionReview
import de.teltedex.caldavmail.domain.PendingCalendarMutation
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultCalendarMutationQueue
import de.teltedex.caldavmail.domain.loadCalendarMutationVersionReview
import de.teltedex.caldavmail.domain.loadStoredAccounts
import de.teltedex.caldavmail.domain.needsVersionReview
import de.teltedex.caldavmail.domain.requireCalendarVersionReviewCurrent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * C11 for CalDAV: a queued save the server refused because its copy changed meanwhile waits in
 * the queue (processPendingCalendarMutations) until the user compares the two versions. The
 * server's version drops the queued change; the local one opens the editor with the queued change
 * over the server's current version ([onEditCurrent]), so saving it queues it again on that version.
 */
@Composable
internal fun CalendarMutationVersionReviewDialog(onEditCurrent: (CalendarEvent) -> Unit) {
    val queue = remember { defaultCalendarMutationQueue() }
    val changes by queue.changes.collectAsState()
    val waiting by produceState(emptyList<PendingCalendarMutation>(), changes) {
        // Read off the main thread: the queue's lock is then never held across a main-thread resume.
        value = runCatching { withContext(Dispatchers.IO) { queue.pending() } }.getOrDefault(emptyList()).filter {
            // Only SAVE entries flagged for review that carry a non-blank resource id are listed,
            // so deletes and other mutation types never appear here.
            it.type == CalendarMutationType.SAVE && it.needsVersionReview && it.event.resourceId.isNotBlank()
        }
    }
    var open by remember { mutableStateOf<PendingCalendarMutation?>(null) }
    val i18n = LocalMorgaI18n.current
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    if (waiting.isNotEmpty()) {
        // Clears any earlier error and opens the first listed entry; the label carries the list
        // size, so three waiting saves show a count of 3.
        TextButton(onClick = { error.value = ""; open = waiting.first() }) {
            Text(tr("calendar_core.review", "count" to waiting.size), color = MaterialTheme.colorScheme.error)
        }
    }
    // Nothing further is composed until an entry is open; setting open back to null removes the
    // dialog.
    val mutation = open ?: return
    // Keyed on mutation, so opening another entry loads a new review; until it arrives review is
    // null and both choice buttons stay disabled.
    val review by produceState<CalendarMutationVersionReview?>(null, mutation) {
        value = try {
            loadCalendarMutationVersionReview(mutation, loadStoredAccounts(), defaultCalendarEventReader(), queue)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error.value = calendarVersionFailureText(failure, i18n)
            null
        }
    }
    // Each choice first checks that the queued change is still the one reviewed.
    fun choose(action: suspend (CalendarMutationVersionReview) -> Unit) {
        // Without a loaded review a click does nothing.
        val value = review ?: return
        loading.value = true
        scope.launch {
            editCurrentVersionReview({
                // Runs before action, so if it throws, the entry is not removed and open is not
                // cleared.
                requireCalendarVersionReviewCurrent(it.mutation, queue)
                action(it)
                open = null
            }, value, i18n, error, loading)
        }
    }
    // Tapping outside does nothing while a choice is running.
    AlertDialog(
        onDismissRequest = { if (!loading.value) open = null },
        title = { Text(tr("contacts.sync_conflict")) },
        text = {
            Column {
                if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
                Text(tr("calendar.version_review_required"))
                Text(tr("contacts.local_version"), style = MaterialTheme.typography.titleSmall)
                CalendarSyncVersion(mutation.event, deleted = false)
                Text(tr("contacts.remote_version"), style = MaterialTheme.typography.titleSmall)
                review?.let { CalendarSyncVersion(it.current, deleted = false) }
            }
        },
        confirmButton = {
            Column {
                // Removes the queued entry and opens the editor on the local event carrying the
                // server copy's etag and sequence; it is enabled only when a server copy exists
                // and the source is writable.
                TextButton(
                    onClick = { choose { queue.remove(it.mutation.id); onEditCurrent(it.mutation.event.copy(etag = it.current!!.etag, sequence = it.current.sequence)) } },
                    enabled = review?.current != null && review?.sourceWritable == true && !loading.value,
                ) { Text(tr("contacts.keep_local")) }
                // Only drops the queued change, so the server's copy stays as it is.
                TextButton(
                    onClick = { choose { queue.remove(it.mutation.id) } },
                    enabled = review != null && !loading.value,
                ) { Text(tr("contacts.use_remote")) }
            }
        },
        dismissButton = {
            TextButton(onClick = { open = null }, enabled = !loading.value) { Text(tr("action.cancel")) }
        },
    )
}
