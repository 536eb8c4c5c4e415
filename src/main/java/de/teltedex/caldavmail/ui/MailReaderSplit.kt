/*
 * Lays out a resizable two-pane row for the desktop mail screen: a start-side pane, a divider that
 * can be dragged or moved with arrow keys, then the remaining content. MailReaderSplit and
 * MailFolderSplit use fixed-width rows when settings are null. Otherwise they pass
 * DesktopMailPaneSplit a stored width and that setting's update method, each with its own
 * minimums. DesktopMailPaneSplit holds no width of its own: it clamps the given width to the
 * measured container, and drags or key presses report new clamped widths through the callback. A
 * composition local shares one dragging flag across nested splits.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

// Shared drag state so nested pane splits show the resize cursor together.
private val LocalMailPaneResizeDrag = compositionLocalOf<MutableState<Boolean>?> { null }

@Composable
fun MailReaderSplit(
    modifier: Modifier,
    settings: DesktopMailListSettings?,
    list: @Composable () -> Unit,
    reader: @Composable RowScope.() -> Unit
) {
    // Without settings the list is pinned at 390 dp, no handle is drawn and nothing can be
    // resized.
    if (settings == null) {
        Row(modifier) {
            Box(Modifier.width(390.dp).fillMaxHeight(), contentAlignment = Alignment.TopStart) { list() }
            reader()
        }
        return
    }
    val width = settings.splitWidth
    // Remembering the bound reference keyed on settings keeps the same callback object across
    // recompositions, and a new settings instance gives a new one.
    val onWidth = remember(settings) { settings::updateSplitWidth }
    DesktopMailPaneSplit(
        modifier = modifier,
        width = width,
        onWidthChange = onWidth,
        minimumWidth = 250f,
        minimumRemainingWidth = 320f,
        label = tr("mail.resize_split"),
        list = list,
        reader = reader
    )
}

@Composable
fun MailFolderSplit(
    modifier: Modifier,
    settings: DesktopMailListSettings?,
    folders: @Composable () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    // Same fallback as the reader split, with the folder pane fixed at 238 dp.
    if (settings == null) {
        Row(modifier) {
            Box(Modifier.width(238.dp).fillMaxHeight(), contentAlignment = Alignment.TopStart) { folders() }
            content()
        }
        return
    }
    val width = settings.folderWidth
    val onWidth = remember(settings) { settings::updateFolderWidth }
    DesktopMailPaneSplit(
        modifier = modifier,
        width = width,
        onWidthChange = onWidth,
        minimumWidth = 160f,
        minimumRemainingWidth = 420f,
        label = tr("mail.resize_folders"),
        list = folders,
        reader = content
    )
}

@Composable
fun DesktopMailPaneSplit(
    modifier: Modifier,
    width: Float,
    onWidthChange: (Float) -> Unit,
    minimumWidth: Float,
    minimumRemainingWidth: Float,
    label: String,
    list: @Composable () -> Unit,
    reader: @Composable RowScope.() -> Unit
) {
    // A nested split reuses the flag provided by an outer split, and only the outermost creates
    // one. Dragging any handle therefore sets the state that the outermost box passes to its
    // cursor modifier.
    val isDragging = LocalMailPaneResizeDrag.current ?: remember { mutableStateOf(false) }
    BoxWithConstraints(modifier = modifier.desktopMailResizeCursor(isDragging.value)) {
        // The handle is 10 dp wide unless the container itself is narrower, so usable never goes
        // negative.
        val handle = minOf(10.dp, maxWidth)
        val usable = maxWidth - handle
        // Because minimum is at most 45% of usable and maximum is at least 50%, minimum never
        // exceeds maximum, which coerceIn requires. At maxWidth 1000 dp: usable 990, minimum 250,
        // maximum 990 - 320 = 670. At maxWidth 410 dp: usable 400, minimum 180, maximum 400 - 200
        // = 200.
        val minimum = minOf(minimumWidth.dp, usable * 0.45f)
        val maximum = usable - minOf(minimumRemainingWidth.dp, usable * 0.50f)
        // Clamping only affects what is drawn; the stored width keeps its value until a drag or
        // key press writes a new one.
        val clamped = width.dp.coerceIn(minimum, maximum)
        val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
        // In right-to-left layouts the first pane sits on the right, so pointer and key deltas are
        // mirrored to keep "toward the reader" meaning wider.
        val direction = if (!isRtl) 1 else -1
        val density = LocalDensity.current
        val interactionSource = remember { MutableInteractionSource() }
        val hovered by interactionSource.collectIsHoveredAsState()
        var focused by remember { mutableStateOf(false) }
        // The drag and key handlers outlive recompositions, so they read the latest width and
        // callback through these states instead of capturing stale values.
        val currentWidth = rememberUpdatedState(width)
        val currentChange = rememberUpdatedState(onWidthChange)
        // Filled by onGloballyPositioned and read by windowX to convert pointer positions. While
        // it is null, local positions are used unchanged.
        val handleBounds = remember { mutableStateOf<LayoutCoordinates?>(null) }
        CompositionLocalProvider(LocalMailPaneResizeDrag provides isDragging) {
            Row(Modifier.fillMaxSize()) {
                Box(Modifier.width(clamped).fillMaxHeight()) { list() }
                Box(
                    modifier = Modifier
                        .width(handle)
                        .fillMaxHeight()
                        .desktopMailResizeCursor()
                        .hoverable(interactionSource)
                        .onGloballyPositioned { handleBounds.value = it }
                        .pointerInput(density, direction, minimum, maximum) {
                            // The handle moves while dragging, so positions are measured in window space.
                            fun windowX(localX: Float): Float =
                                handleBounds.value?.localToWindow(Offset(localX, 0f))?.x ?: localX
                            // Drag origin and starting width are reset whenever pointerInput
                            // restarts because density, direction or the bounds changed.
                            var dragStartX = 0f
                            // The start width is clamped, so a stored width outside the range
                            // starts the drag from the visible edge. If maximum is 670 and 700 is
                            // stored, dragging 20 dp toward the reader gives 670, not 720.
                            var dragStartWidth = minimum
                            detectDragGestures(
                                onDragStart = {
                                    isDragging.value = true
                                    dragStartX = windowX(it.x)
                                    dragStartWidth = currentWidth.value.dp.coerceIn(minimum, maximum)
                                },
                                onDrag = { change, _ ->
                                    change.consume()
                                    val screenX = windowX(change.position.x)
                                    val delta = with(density) { (screenX - dragStartX).toDp() }
                                    currentChange.value(
                                        (dragStartWidth + delta * direction)
                                            .coerceIn(minimum, maximum)
                                            .value
                                    )
                                },
                                onDragCancel = { isDragging.value = false },
                                onDragEnd = { isDragging.value = false }
                            )
                        }
                        .onFocusChanged { focused = it.isFocused }
                        .onKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                            // Each arrow press moves the divider 16 dp, mirrored in right-to-left
                            // layouts. Returning true consumes the key, and other keys fall
                            // through.
                            when (event.key) {
                                Key.DirectionLeft -> {
                                    resizeBy(minimum, maximum, currentWidth, currentChange, -16f * direction)
                                    true
                                }
                                Key.DirectionRight -> {
                                    resizeBy(minimum, maximum, currentWidth, currentChange, 16f * direction)
                                    true
                                }
                                else -> false
                            }
                        }
                        .focusable()
                        .semantics { contentDescription = label },
                    contentAlignment = Alignment.Center
                ) {
                    // The visible divider is a thin line inside the wider hit area, and it
                    // thickens and turns blue while hovered or focused.
                    Box(
                        Modifier
                            .width(if (hovered || focused) 2.dp else 1.dp)
                            .fillMaxHeight()
                            .background(if (hovered || focused) MorgaAppearance.blue else MorgaAppearance.line)
                    )
                }
                // reader receives RowScope, so it can size itself against the space left after the
                // list and handle.
                reader()
            }
        }
    }
}

/**
 * Applies one keyboard step. The current width is clamped first, so a step starts from what is
 * shown. For example, with 700 stored, a maximum of 670 and a delta of -16, the start is 670 and
 * the result is 654.
 */
private fun resizeBy(
    minimum: Dp,
    maximum: Dp,
    currentWidth: State<Float>,
    onWidthChange: State<(Float) -> Unit>,
    delta: Float
) {
    val start = currentWidth.value.dp.coerceIn(minimum, maximum)
    // The result is clamped again, so repeated presses stop at the bounds instead of moving the
    // stored width beyond them.
    onWidthChange.value((start.value + delta).dp.coerceIn(minimum, maximum).value)
}
