package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import kotlin.math.abs

/**
 * Gemeinsamer Zustand der **Reorder-Mechanik** einer Liste.
 *
 * [items] sind die Grenzen der ueber [itemModifier] gemeldeten Elemente — der Ziel-Lookup findet
 * das Element, dessen Mittelpunkt dem Finger entlang der [axis] am naechsten liegt. [viewport]
 * ist die Geometrie der Liste ([viewportModifier]); [pointer] ist die Finger-Position auf
 * Root-Flaeche (Start = Ursprung aus [start], jeder Zug ein Delta darauf).
 */
class NotesReorderState(private val horizontal: Boolean) {
    private val items = mutableStateMapOf<String, Rect>()
    private var viewport by mutableStateOf(Rect.Zero)
    private var pointer by mutableStateOf(Offset.Zero)

    var source by mutableStateOf<String?>(null)
        private set

    /**
     * Drop-Ziel des laufenden Zugs — null ohne aktiven Zug oder wenn der Finger ausserhalb des
     * Viewports liegt; beruecksichtigt werden nur Elemente, die den Viewport ueberlappen.
     */
    val target: String? get() = if (source == null || !viewport.contains(pointer)) null else
        items.asSequence().filter { viewport.overlaps(it.value) }
            .minByOrNull { abs(axis(it.value.center) - axis(pointer)) }?.key

    /** Hauptachse: x bei horizontaler, y bei vertikaler Anordnung. */
    private fun axis(o: Offset) = if (horizontal) o.x else o.y

    fun viewportModifier(): Modifier = Modifier.onGloballyPositioned { viewport = it.boundsInRoot() }

    fun itemModifier(id: String): Modifier {
        return Modifier.composed {
            DisposableEffect(id) {
                onDispose { items.remove(id) }
            }
            Modifier.onGloballyPositioned {
                // One entry per id, so a repeated report overwrites it. An entry is removed when
                // its item leaves the composition, and target skips those outside the viewport.
                items[id] = Rect(
                    offset = it.positionInRoot(),
                    size = Size(
                        width = it.size.width.toFloat(),
                        height = it.size.height.toFloat()
                    )
                )
            }
        }
    }

    fun start(id: String, origin: Offset) {
        pointer = origin
        source = id
    }

    /**
     * Deltas add onto the origin from start, so pointer stays in root coordinates.
     */
    fun drag(delta: Offset) { pointer += delta }

    /** Beendet den laufenden Zug. */
    fun cancel() {
        // Only source is cleared; target is already null because of it.
        source = null
    }

    /**
     * Scroll-Anteil in [-1, 1], wenn der Finger innerhalb von [edge] am Rand des Viewports liegt;
     * 0, wenn der Finger quer zur Hauptachse ausserhalb liegt oder der Viewport zu klein ist.
     */
    fun edgeScroll(edge: Float): Float {
        val min = axis(viewport.topLeft)
        val max = axis(viewport.bottomRight)
        // Liegt der Finger quer zur Hauptachse ausserhalb des Viewports, wird nicht gerollt.
        if (horizontal) {
            if (pointer.y !in viewport.top..viewport.bottom) return 0f
        } else {
            if (pointer.x !in viewport.left..viewport.right) return 0f
        }
        // If the viewport is shorter than two edge zones, the zones would overlap; e.g. a height
        // of 100 with edge 60 needs 120, so no scrolling happens.
        if (max - min < 2 * edge) return 0f
        val pos = axis(pointer)
        return when {
            // Worked example: min 0, edge 50, finger at 10 gives -(40 / 50) = -0.8. A finger
            // beyond min is clamped to -1.
            pos < min + edge -> -((min + edge - pos) / edge).coerceIn(0f, 1f)
            pos > max - edge -> ((pos - max + edge) / edge).coerceIn(0f, 1f)
            else -> 0f
        }
    }

}
