/*
 * Selection and keyboard-navigation helpers for the desktop mail list, working on ids in display
 * order. Clicks go through extendDesktopMailSelection, arrow keys through
 * desktopMailArrowNavigation and desktopMailNavigationTarget. After a removal,
 * desktopMailIdAfterRemoval picks a successor id, which desktopMailSelectionAfterRemoval uses when
 * no selected id survives. The helpers return a new selection or id and leave their inputs
 * unchanged.
 */
@file:JvmName("DesktopMailSelectionKt")

package de.teltedex.caldavmail.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed

// Up/Down without Ctrl/Alt/Meta moves the selection; Shift extends it.
fun Modifier.desktopMailArrowNavigation(
    onMove: (forward: Boolean, extend: Boolean) -> Boolean
): Modifier = onPreviewKeyEvent { event ->
    if (event.type != KeyEventType.KeyDown || event.isCtrlPressed || event.isAltPressed || event.isMetaPressed) {
        // Returning false leaves key releases and modified presses for other handlers.
        return@onPreviewKeyEvent false
    }
    when (event.key) {
        // The callback's Boolean decides whether the key event is consumed.
        Key.DirectionDown -> onMove(true, event.isShiftPressed)
        Key.DirectionUp -> onMove(false, event.isShiftPressed)
        else -> false
    }
}

fun extendDesktopMailSelection(
    orderedIds: List<String>,
    selected: Set<String>,
    anchor: String?,
    clickedId: String,
    ctrl: Boolean,
    shift: Boolean
): DesktopMailSelection {
    val clickedIndex = orderedIds.indexOf(clickedId)
    // An id missing from the list leaves the selection and anchor unchanged.
    if (clickedIndex < 0) return DesktopMailSelection(selected, anchor)
    if (shift) {
        // Range start is the anchor if still listed, else the first selected id in order, else the
        // clicked id.
        val start = anchor?.takeIf { it in orderedIds }
            ?: orderedIds.firstOrNull { it in selected }
            ?: clickedId
        val startIndex = orderedIds.indexOf(start)
        // The range is inclusive in either direction; start index 4 and clicked index 1 give
        // indices 1 to 4.
        val range = orderedIds.subList(minOf(startIndex, clickedIndex), maxOf(startIndex, clickedIndex) + 1)
        // With Ctrl the range is added to the existing selection, and the anchor stays at start.
        return DesktopMailSelection(if (ctrl) selected + range else range.toSet(), start)
    }
    val newSelection = if (ctrl) {
        // Ctrl toggles the clicked id, while a plain click selects only it; both move the anchor
        // there.
        if (clickedId in selected) selected - clickedId else selected + clickedId
    } else {
        setOf(clickedId)
    }
    return DesktopMailSelection(newSelection, clickedId)
}

fun desktopMailNavigationTarget(
    orderedIds: List<String>,
    current: String?,
    forward: Boolean
): String? {
    // A null or unknown current id gives -1, so movement starts at the first or last item.
    val index = orderedIds.indexOf(current)
    return if (index < 0) {
        if (forward) orderedIds.firstOrNull() else orderedIds.lastOrNull()
    } else {
        // Stepping past either end yields null instead of wrapping.
        orderedIds.getOrNull(index + if (forward) 1 else -1)
    }
}

fun desktopMailSelectionAfterRemoval(
    selected: Set<String>,
    removed: Set<String>,
    visible: Set<String>,
    successor: String,
    anchor: String?
): DesktopMailSelection {
    val remaining = selected.intersect(visible) - removed
    // If nothing survives, the successor becomes the sole selection and anchor.
    if (remaining.isEmpty()) return DesktopMailSelection(setOf(successor), successor)
    // The old anchor is kept if it survived, otherwise the first surviving id in set order.
    val nextAnchor = anchor?.takeIf { it in remaining } ?: remaining.first()
    return DesktopMailSelection(remaining, nextAnchor)
}

// Picks the nearest still-visible id around the anchor, preferring the given direction.
fun desktopMailIdAfterRemoval(
    previousOrder: List<String>,
    visibleOrder: List<String>,
    anchor: String,
    removed: Set<String>,
    direction: DesktopMailDeleteDirection
): String? {
    // The previous order lets a removed anchor still be located; an anchor in neither list gives
    // null.
    val order = when {
        anchor in visibleOrder -> visibleOrder
        anchor in previousOrder -> previousOrder
        else -> return null
    }
    // Candidates must be visible and not removed, even when walking the previous order.
    val remaining = visibleOrder.toHashSet() - removed
    val index = order.indexOf(anchor)
    return if (direction == DesktopMailDeleteDirection.NEXT) {
        // Example: order a,b,c,d with anchor b and b,c removed gives d going NEXT, or a if d was
        // removed too.
        nextRemainingId(index, order, remaining) ?: previousRemainingId(index, order, remaining)
    } else {
        previousRemainingId(index, order, remaining) ?: nextRemainingId(index, order, remaining)
    }
}

private fun nextRemainingId(index: Int, order: List<String>, remaining: Set<String>): String? {
    // Scans outward from the anchor's position, returning the nearest remaining id or null.
    for (cursor in index + 1 until order.size) {
        if (order[cursor] in remaining) return order[cursor]
    }
    return null
}

private fun previousRemainingId(index: Int, order: List<String>, remaining: Set<String>): String? {
    for (cursor in index - 1 downTo 0) {
        if (order[cursor] in remaining) return order[cursor]
    }
    return null
}
