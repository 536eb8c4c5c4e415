/*
 * Shows queued calendar mutations grouped into reply batches inside a dialog, and offers a radio
 * list for choosing a series reply option. CalendarSeriesReplyStatus groups the pending list by
 * batch id and lists each batch as a header followed by its mutations. Resolving an unconfirmed
 * mutation opens a second dialog, which returns the mutation id and a yes/no choice through
 * onResolveUnconfirmed. CalendarSeriesReplyOptions shows every CalendarSeriesReplyOption entry and
 * reports clicks through onSelect, so the caller owns the selected value.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.PendingCalendarMutation
import de.teltedex.caldavmail.domain.PendingCalendarMutationState
import de.teltedex.caldavmail.domain.state

@Composable
fun CalendarSeriesReplyStatus(
    pending: List<PendingCalendarMutation>,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    onResolveUnconfirmed: (String, Boolean) -> Unit,
) {
    // Holds the id of the mutation whose resolve dialog is open, and null hides that dialog;
    // remember keeps it across recompositions.
    val confirmRetry = remember { mutableStateOf<String?>(null) }
    // Mutations without a batch id form a group of their own.
    val batches = pending.groupBy { it.replyBatchId.ifBlank { it.id } }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(tr("common.close")) } },
        dismissButton = {
            if (pending.any { !it.replyReviewRequired }) {
                // Retry shows only if at least one pending mutation does not need reply review; if
                // every entry needs review, only Close remains.
                TextButton(onClick = onRetry) { Text(tr("calendar.retry_pending")) }
            }
        },
        title = { Text(tr("calendar.series_reply_status")) },
        text = {
            if (batches.isEmpty()) {
                Text(tr("calendar.no_pending_series_replies"))
            } else {
                // The 440dp height cap makes long queues scroll inside the dialog instead of
                // stretching it.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 440.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each group adds one header item keyed "batch-" plus its id, then one item
                    // per mutation keyed by the mutation id. The prefix keeps the two kinds of
                    // keys apart even when a group falls back to a mutation id, because LazyColumn
                    // keys must be unique.
                    batches.forEach { (batchId, items) ->
                        item(key = "batch-$batchId") {
                            Column {
                                Text(items.first().event.title, style = MaterialTheme.typography.titleSmall)
                                // The header reads the batch size from the group's first mutation;
                                // at zero or below, only the title shows.
                                if (items.first().replyBatchSize > 0) {
                                    // Completed counts as batch size minus the mutations still
                                    // pending in this group, e.g. size 5 with 2 pending shows 3 of
                                    // 5.
                                    Text(
                                        tr(
                                            "calendar.series_reply_progress",
                                            "completed" to items.first().replyBatchSize - items.size,
                                            "total" to items.first().replyBatchSize,
                                        ),
                                    )
                                }
                            }
                        }
                        items(items, key = { it.id }) { operation ->
                            Column {
                                Text(operation.event.title)
                                // The text key comes from the state's lowercased name, e.g.
                                // Unconfirmed gives "calendar.pending_unconfirmed".
                                Text(tr("calendar.pending_${operation.state.name.lowercase()}"))
                                operation.lastError?.takeIf(String::isNotBlank)?.let { Text(it) }
                                if (operation.state == PendingCalendarMutationState.Unconfirmed) {
                                    TextButton(onClick = { confirmRetry.value = operation.id }) {
                                        Text(tr("calendar.series_reply_resolve"))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
    )
    // This dialog is composed only while confirmRetry holds an id. Every button and every
    // dismissal clears that id, which closes the dialog.
    confirmRetry.value?.let { id ->
        AlertDialog(
            onDismissRequest = { confirmRetry.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRetry.value = null
                        onResolveUnconfirmed(id, false)
                    },
                ) { Text(tr("calendar.series_reply_resolve_no")) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRetry.value = null }) { Text(tr("common.cancel")) }
            },
            title = { Text(tr("calendar.series_reply_unconfirmed")) },
            text = {
                Column {
                    // The confirm slot answers "no" and passes false. Only this button in the text
                    // area passes true, and Cancel or dismissal makes no callback at all.
                    Text(tr("calendar.series_reply_confirm_retry"))
                    TextButton(
                        onClick = {
                            confirmRetry.value = null
                            onResolveUnconfirmed(id, true)
                        },
                    ) { Text(tr("calendar.series_reply_resolve_yes")) }
                }
            },
        )
    }
}

@Composable
fun CalendarSeriesReplyOptions(
    selected: CalendarSeriesReplyOption,
    onSelect: (CalendarSeriesReplyOption) -> Unit,
    enabled: Boolean,
) {
    // selectableGroup marks the rows as one single-choice group for accessibility services.
    Column(Modifier.fillMaxWidth().selectableGroup()) {
        CalendarSeriesReplyOption.entries.forEach { option ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .selectable(
                        selected = selected == option,
                        enabled = enabled,
                        role = Role.RadioButton,
                        onClick = { onSelect(option) },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null onClick leaves clicks to the row's selectable modifier, so the whole row
                // of at least 48dp is the touch target and only one handler fires.
                RadioButton(selected = selected == option, onClick = null, enabled = enabled)
                // The option's label is used as a translation key, not shown as raw text.
                Text(tr(option.label), modifier = Modifier.padding(start = 10.dp))
            }
        }
    }
}
