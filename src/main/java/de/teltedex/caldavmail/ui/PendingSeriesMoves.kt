package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import de.teltedex.caldavmail.domain.CalendarMutationType
import de.teltedex.caldavmail.domain.PendingCalendarMutation
import de.teltedex.caldavmail.domain.defaultCalendarMutationQueue
import de.teltedex.caldavmail.domain.needsVersionReview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The queued series moves that failed, each with its error, shown above the month: one held for
 * version review can be tried again ([RetrySeriesMoveAction]), any can be cancelled
 * ([CancelSeriesMoveAction]), and the series then stays where it was.
 */
@Composable
internal fun PendingSeriesMoves() {
    val queue = remember { defaultCalendarMutationQueue() }
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    val request = remember { mutableIntStateOf(0) }
    val canceling = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val changes by queue.changes.collectAsState()
    val moves by produceState(emptyList<PendingCalendarMutation>(), changes, request.intValue) {
        // Read off the main thread: the queue's lock is then never held across a main-thread resume.
        value = runCatching { withContext(Dispatchers.IO) { queue.pending() } }.getOrDefault(emptyList())
            .filter { it.type == CalendarMutationType.MOVE_SERIES && it.lastError.isNotBlank() }
    }
    moves.forEach { move ->
        Text(tr("calendar.series_move_failed", "title" to move.event.title, "error" to i18n.text(move.lastError)))
        Row {
            if (move.needsVersionReview) {
                TextButton(enabled = !canceling.value, onClick = RetrySeriesMoveAction(scope, canceling, error, move, queue, i18n, request)) {
                    Text(tr("common.retry"))
                }
            }
            TextButton(enabled = !canceling.value, onClick = CancelSeriesMoveAction(scope, canceling, error, queue, move, request)) {
                Text(tr("common.cancel"))
            }
        }
    }
    error.value?.let { Text(it, color = MorgaAppearance.Danger) }
}
