/*
 * Provides drag-to-reorder for a notes list. It has three parts that share one NotesReorderState:
 * a grip handle, an auto-scroll loop and a border highlight. A drag on the grip passes its start
 * point in root coordinates to start and each movement to drag. On release it reads target,
 * cancels, and reports the source and target ids to onDrop. While source is set,
 * NotesReorderScroll keeps polling edgeScroll and scrolls the given ScrollState.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun Modifier.notesReorderHighlight(state: NotesReorderState, id: String): Modifier =
    if (state.target == id && state.source != id) {
        border(2.dp, MaterialTheme.colorScheme.primary, MaterialTheme.shapes.small)
    } else {
        this
    }

@Composable
fun NotesReorderScroll(
    state: NotesReorderState,
    scroll: ScrollState,
) {
    val density = LocalDensity.current
    val threshold = with(density) { 32.dp.toPx() }
    // The loop below exits once source becomes null, and the effect restarts whenever source, the
    // ScrollState or the threshold changes.
    LaunchedEffect(state.source, scroll, threshold) {
        // Keep scrolling while a drag sits near the top or bottom edge.
        while (state.source != null) {
            val edge = state.edgeScroll(threshold)
            // With 32dp at density 2 (64px), an edge value of 1 scrolls 64 * 0.35 = 22.4px on each
            // pass, roughly every 16ms.
            if (edge != 0f) scroll.scrollBy(edge * threshold * 0.35f)
            delay(16)
        }
    }
}

@Composable
fun NotesReorderHandle(
    id: String,
    ids: List<String>,
    state: NotesReorderState,
    onDrop: (String, String) -> Unit,
) {
    // The gesture and accessibility lambdas are not rebuilt when onDrop changes, so they read the
    // latest callback through this state.
    val currentDrop by rememberUpdatedState(onDrop)
    // Root position of the grip, added to the touch offset so start receives root coordinates.
    var rowTop by remember { mutableStateOf(Offset.Zero) }
    // If id is absent, index is -1, and only a next action to the first id is offered.
    val index = ids.indexOf(id)
    val previousLabel = tr("notes.reorder_previous")
    val nextLabel = tr("notes.reorder_next")
    val dragLabel = tr("notes.reorder")
    val dotColor = MaterialTheme.colorScheme.onSurfaceVariant
    // Cancels a drag in progress if this handle leaves composition, which also ends the scroll
    // loop.
    DisposableEffect(state, id) { onDispose { if (state.source == id) state.cancel() } }

    val gripModifier = Modifier
        .size(width = 28.dp, height = 40.dp)
        .onGloballyPositioned { rowTop = it.positionInRoot() }
        .semantics {
            contentDescription = dragLabel
            customActions = listOfNotNull(
                ids.getOrNull(index - 1)?.let { target ->
                    CustomAccessibilityAction(previousLabel) {
                        currentDrop(id, target)
                        true
                    }
                },
                ids.getOrNull(index + 1)?.let { target ->
                    CustomAccessibilityAction(nextLabel) {
                        currentDrop(id, target)
                        true
                    }
                },
            )
        }
        .pointerInput(state, id) {
            // On drag end, target is read before cancel is called. Dropping onto the dragged row's
            // own id reports nothing.
            detectDragGestures(
                onDragStart = { state.start(id, rowTop + it) },
                onDragEnd = {
                    val target = state.target
                    state.cancel()
                    target?.let { if (it != id) currentDrop(id, it) }
                },
                onDragCancel = state::cancel,
                onDrag = { change, delta ->
                    change.consume()
                    state.drag(delta)
                },
            )
        }
    Canvas(modifier = gripModifier) {
        // Two columns of three grip dots around the center.
        val step = 4.dp.toPx()
        val radius = 1.25.dp.toPx()
        // Columns sit at ±2dp and rows at -4, 0 and 4dp from the center, since step is 4dp.
        for (column in listOf(-0.5f, 0.5f)) {
            for (row in -1..1) {
                drawCircle(dotColor, radius, center + Offset(column * step, row * step))
            }
        }
    }
}
