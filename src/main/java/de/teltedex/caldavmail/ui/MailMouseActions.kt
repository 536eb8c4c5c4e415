/*
 * Desktop mouse gestures for mail entries are provided as Compose modifiers: modifier-key
 * selection clicks, secondary clicks, drop-target registration and drag with a context menu. Each
 * handler waits for a mouse press on the Initial pass and follows that same pointer id until
 * release. Movement beyond touch slop counts as a drag and suppresses the click callback.
 * mailDropTarget and mailMouseActions share a MailDragState: targets report their root bounds,
 * while mailMouseActions starts, updates, finishes and cancels drags using root positions.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

import de.teltedex.caldavmail.domain.Mailbox

/**
 * Reports a primary mouse click made with Ctrl or Shift held, as long as the
 * pointer did not move beyond the touch slop before release.
 */
@Composable
internal fun Modifier.desktopMailSelection(
    onSelect: (ctrl: Boolean, shift: Boolean) -> Unit
): Modifier {
    // Keeping onSelect in updated state lets the handler, remembered once and installed with
    // pointerInput(Unit, ...), always call the newest lambda without restarting pointer input.
    val selectionState = rememberUpdatedState(onSelect)
    val selectionHandler = remember(selectionState) {
        PointerInputEventHandler {
            awaitEachGesture {
                // The Initial pass lets this modifier see and consume the press before descendants
                // handle it on the Main pass.
                val down = awaitFirstDown(pass = PointerEventPass.Initial)
                val event = currentEvent
                val keyboard = event.keyboardModifiers
                val ctrl = keyboard.isCtrlPressed
                val shift = keyboard.isShiftPressed
                // Touch or pen input, right-button chords and plain clicks without Ctrl or Shift
                // end this gesture untouched, and awaitEachGesture then waits for all pointers to
                // lift.
                if (down.type != PointerType.Mouse || !event.buttons.isPrimaryPressed || event.buttons.isSecondaryPressed || (!ctrl && !shift)) return@awaitEachGesture

                down.consume()
                var dragged = false
                while (true) {
                    // If the tracked pointer vanishes from an event, the gesture ends without a
                    // callback.
                    val change = awaitPointerEvent(PointerEventPass.Initial)
                        .changes
                        .firstOrNull { it.id == down.id }
                        ?: break

                    // With a touch slop of 8 px, a move of (6, 6) has a distance of about 8.49, so
                    // dragged becomes true and stays true even if the pointer returns.
                    if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                        dragged = true
                    }
                    change.consume()

                    if (change.pressed) continue

                    if (!dragged) {
                        // Ctrl and Shift were read at press time, so releasing a key before the
                        // button does not change the result.
                        selectionState.value(ctrl, shift)
                    }
                    break
                }
            }
        }
    }

    return pointerInput(Unit, selectionHandler)
}

/** Invokes [onClick] for a secondary mouse button click that did not turn into a drag. */
internal fun Modifier.secondaryClick(onClick: () -> Unit): Modifier =
    pointerInput(onClick) {
        awaitEachGesture {
            // Only the first event of a gesture is examined; if it is not a secondary-button
            // press, the whole gesture is skipped.
            val press = awaitPointerEvent(PointerEventPass.Initial)
            if (
                press.type != PointerEventType.Press ||
                !press.buttons.isSecondaryPressed
            ) return@awaitEachGesture
            // changedToDownIgnoreConsumed accepts a down that another handler already consumed.
            val down = press.changes.firstOrNull {
                it.changedToDownIgnoreConsumed() &&
                    it.type == PointerType.Mouse
            } ?: return@awaitEachGesture

            down.consume()
            var dragged = false
            while (true) {
                val change = awaitPointerEvent(PointerEventPass.Initial)
                    .changes
                    .firstOrNull { it.id == down.id }
                    ?: return@awaitEachGesture

                if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                    dragged = true
                }
                change.consume()

                if (change.pressed) continue

                if (!dragged) {
                    onClick()
                }
                break
            }
        }
    }

/** Registers the mailbox's bounds as a drop target and removes it again when disposed. */
@Composable
internal fun mailDropTarget(
    mailbox: Mailbox,
    state: MailDragState
): Modifier {
    // Keyed on state and mailbox id, so a changed id or leaving composition removes the old entry.
    DisposableEffect(state, mailbox.id) {
        onDispose { state.removeTarget(mailbox.id) }
    }

    // Bounds are re-reported on every layout position change, which keeps the target rectangle
    // current after scrolling or resizing.
    return Modifier.onGloballyPositioned {
        state.target(mailbox, it.boundsInRoot())
    }
}

/**
 * Handles mouse gestures on a mail entry: dragging with the primary or secondary
 * button starts a drag of the payload, a secondary click without movement opens
 * the context menu.
 */
@Composable
internal fun mailMouseActions(
    id: String,
    drag: MailDragState,
    payload: () -> MailDragPayload,
    onDrop: (MailContextRequest) -> Unit,
    onContext: (MailContextRequest) -> Unit
): Modifier {
    // Set by onGloballyPositioned below and read during gestures to convert local positions to
    // root positions.
    val coordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val currentPayload = rememberUpdatedState(payload)
    val dropState = rememberUpdatedState(onDrop)
    val contextState = rememberUpdatedState(onContext)
    val handler = remember(
        drag,
        currentPayload,
        id,
        dropState,
        contextState
    ) {
        PointerInputEventHandler {
            awaitEachGesture {
                // Wait for a press event that brings a pointer down.
                var candidate = awaitPointerEvent(PointerEventPass.Initial)
                // Events are skipped until a press brings some pointer down.
                while (
                    candidate.type != PointerEventType.Press ||
                    candidate.changes.none { it.changedToDownIgnoreConsumed() }
                ) {
                    candidate = awaitPointerEvent(PointerEventPass.Initial)
                }
                val pointer = candidate.changes.first { it.changedToDownIgnoreConsumed() }
                // The button is captured at press time; it selects the payload variant and decides
                // whether release opens the context menu.
                val isSecondaryButton = candidate.buttons.isSecondaryPressed
                if (
                    pointer.isConsumed ||
                    pointer.type != PointerType.Mouse ||
                    !(isSecondaryButton || candidate.buttons.isPrimaryPressed)
                ) return@awaitEachGesture

                var dragged = false
                try {
                    while (true) {
                        val change = awaitPointerEvent(PointerEventPass.Initial)
                            .changes
                            .firstOrNull { it.id == pointer.id }
                            ?: break
                        // If no attached coordinates are available, the loop stops, and finally
                        // cancels any drag already started.
                        val rootCoordinates = coordinates.value
                            ?.takeIf { it.isAttached }
                            ?: break
                        val rootPosition = rootCoordinates.localToRoot(
                            change.position
                        )

                        // The drag starts at most once, while the button is held, and builds the
                        // payload lazily at that moment.
                        if (
                            !dragged &&
                            change.pressed &&
                            (change.position - pointer.position).getDistance() >
                            viewConfiguration.touchSlop
                        ) {
                            dragged = true
                            drag.start(
                                currentPayload.value()
                                    .forMouseButton(id, isSecondaryButton),
                                rootPosition
                            )
                        }
                        // After the drag starts, every later change, including the release, is
                        // consumed and its position forwarded.
                        if (dragged) {
                            change.consume()
                            drag.update(rootPosition)
                        }
                        if (change.pressed) continue

                        if (dragged) {
                            // The drop callback runs only when finish returns a non-null request.
                            drag.finish()?.let(dropState.value)
                        } else if (isSecondaryButton) {
                            // A secondary release without movement is consumed and reported at its
                            // root position, with the payload marked secondary.
                            change.consume()
                            contextState.value(
                                MailContextRequest(
                                    currentPayload.value()
                                        .copy(secondary = true),
                                    rootPosition
                                )
                            )
                        }
                        break
                    }
                } finally {
                    // dragged stays true after finish, so cancel runs after every dragged gesture.
                    // It also runs when the coroutine is cancelled by a pointerInput restart or
                    // removal.
                    if (dragged) drag.cancel()
                }
            }
        }
    }

    // Coordinates come from this element itself, and pointer input restarts when id, drag or
    // handler changes.
    return Modifier
        .onGloballyPositioned { coordinates.value = it }
        .pointerInput(id, drag, handler)
}
