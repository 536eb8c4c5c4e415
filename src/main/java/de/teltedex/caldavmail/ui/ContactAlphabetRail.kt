/*
 * Draws a vertical letter index for a contact list and turns presses and drags on it into letter
 * indexes. While the first pointer of a press stays down, ContactAlphabetRail feeds each position
 * to contactAlphabetIndex, reports every position through onDrag, and calls onSelect only when the
 * row changes. onDrag(null) marks the end of a gesture. contactAlphabetBubbleOffset computes where
 * a floating letter bubble, drawn by ContactAlphabetBubble, sits next to the pointer.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** Maps a pointer's Y inside the rail to an alphabet index, clamped to the valid range. */
internal fun contactAlphabetIndex(y: Float, height: Float, count: Int): Int? {
    // Returns null for an empty alphabet or for a zero, negative or non-finite height or position,
    // so callers skip the update instead of dividing by zero.
    if (count <= 0 || !height.isFinite() || height <= 0f || !y.isFinite()) return null
    val clamped = y.coerceIn(0f, height) / height
    // Example: y=50, height=100, count=26 gives 0.5*26=13. y equal to height gives 26, which is
    // clamped to 25.
    return (clamped * count).toInt().coerceIn(0, count - 1)
}

/** Places the bubble to the left of the pointer, clamped inside the given bounds. */
internal fun contactAlphabetBubbleOffset(
    pointer: Offset,
    width: Float,
    height: Float,
    railWidth: Float,
    bubble: Float,
    gap: Float,
): IntOffset {
    // Adding width - railWidth moves the pointer x from rail coordinates to container coordinates,
    // treating the rail as flush with the right edge. Subtracting gap and bubble then ends the
    // bubble a gap to the left of the pointer. Example: 400-24+12-8-64=316.
    val x = (width - railWidth + pointer.x - gap - bubble)
        .roundToInt()
        .coerceIn(0, (width - bubble).roundToInt().coerceAtLeast(0))
    // Centres the bubble vertically on the pointer, then keeps it inside the height the same way.
    val y = (pointer.y - bubble / 2f)
        .roundToInt()
        .coerceIn(0, (height - bubble).roundToInt().coerceAtLeast(0))
    return IntOffset(x, y)
}

@Composable
internal fun ContactAlphabetRail(
    letters: List<String>,
    activeIndex: Int?,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit,
    onDrag: (ContactAlphabetDrag?) -> Unit,
) {
    // The pointerInput coroutine restarts only when letters or heightPx change, so it reads these
    // holders to call the latest callbacks without breaking a running gesture.
    val select by rememberUpdatedState(onSelect)
    val drag by rememberUpdatedState(onDrag)
    BoxWithConstraints(modifier) {
        val heightPx = constraints.maxHeight.toFloat()
        val density = LocalDensity.current
        // Every letter gets an equal share of the height. coerceAtLeast(1) avoids dividing by zero
        // when the list is empty.
        val cellHeight = maxHeight / letters.size.coerceAtLeast(1)
        // Text is limited to 70% of the cell. Dividing by fontScale offsets the scaling that sp
        // applies later. Example: a 20dp cell at scale 1 allows 14, and the cap then gives 11sp.
        val maxFontForCell = cellHeight.value * 0.70f / density.fontScale
        val fontSize = minOf(11f, maxFontForCell).coerceAtLeast(0.1f).sp
        Column(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(letters, heightPx) {
                    awaitEachGesture {
                        // The Initial pass lets the rail see the press before the row Boxes do.
                        // With requireUnconsumed = false, an already-consumed press still starts a
                        // drag.
                        val down = awaitFirstDown(requireUnconsumed = false, PointerEventPass.Initial)
                        // A mouse press without the primary button, such as a right click, starts
                        // no drag.
                        if (down.type == PointerType.Mouse && !currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
                        var last: Int? = null
                        // Dragging within one letter keeps updating the drag position but does not
                        // repeat the selection.
                        fun update(p: Offset) {
                            val index = contactAlphabetIndex(p.y, heightPx, letters.size) ?: return
                            drag(ContactAlphabetDrag(index, p))
                            if (index != last) {
                                last = index
                                select(index)
                            }
                        }
                        try {
                            down.consume()
                            update(down.position)
                            while (true) {
                                val event = awaitPointerEvent(PointerEventPass.Initial)
                                // Only the pointer that started the gesture is followed. If it is
                                // missing from an event, the gesture ends.
                                val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
                                pointer.consume()
                                if (!pointer.pressed) break
                                update(pointer.position)
                            }
                        } finally {
                            // finally also runs when the gesture is cancelled, for example when
                            // the pointerInput keys change, so listeners always receive the end
                            // signal.
                            drag(null)
                        }
                    }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each row is also clickable and labelled, so accessibility services can select a
            // letter without dragging.
            letters.forEachIndexed { index, letter ->
                val description = tr("contacts.jump_to_letter", "letter" to letter)
                val rowColor = if (index == activeIndex) {
                    MaterialTheme.colorScheme.secondaryContainer
                } else {
                    Color.Transparent
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(rowColor)
                        .clickable(role = Role.Button) { select(index) }
                        .semantics {
                            contentDescription = description
                            selected = index == activeIndex
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The interactive parent owns the single semantic label;
                    // letter glyphs remain available for visual density only.
                    Text(
                        letter,
                        modifier = Modifier.clearAndSetSemantics {},
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = fontSize,
                        lineHeight = fontSize * 1.1f,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

@Composable
internal fun ContactAlphabetBubble(letter: String, modifier: Modifier = Modifier) {
    // Clearing semantics keeps the transient bubble from being announced on top of the rail's own
    // labels.
    Surface(
        modifier = modifier.clearAndSetSemantics {},
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
        shadowElevation = 4.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(letter, fontSize = 36.sp, softWrap = false, maxLines = 1)
        }
    }
}
