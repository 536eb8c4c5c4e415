/*
 * Compose controls for moving a desktop calendar view through time: a chip row that picks the
 * period length, a scroll bar, and a modifier that turns wheel scrolling into steps. Each control
 * holds only its own UI state and reports to the caller through callbacks. The bar's arrows call
 * onStep once per click. Its spring-back handle calls onNudge again and again while it is held off
 * centre. The wheel modifier turns each scroll event into a ±1 call to onScroll.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Months from the current month to a month in a year shifted by yearOffset, and it can be
 * negative; for example yearOffset 1, month 2, currentMonth 11 gives 12 + 2 - 11 = 3.
 */
internal fun desktopCalendarMonthOffset(
    yearOffset: Int,
    month: Int,
    currentMonth: Int
): Int = yearOffset * 12 + month - currentMonth

@Composable
internal fun DesktopCalendarPeriodSelector(
    period: DesktopCalendarPeriod,
    onChange: (DesktopCalendarPeriod) -> Unit
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Chips appear in enum declaration order, and only the one equal to period shows as
        // selected.
        DesktopCalendarPeriod.entries.forEach { option ->
            val label = when (option) {
                DesktopCalendarPeriod.WEEK -> tr("calendar.one_week")
                DesktopCalendarPeriod.TWO_WEEKS -> tr("calendar.weeks_count", "count" to 2)
                DesktopCalendarPeriod.MONTH -> tr("calendar.one_month")
                DesktopCalendarPeriod.YEAR -> tr("calendar.one_year")
            }
            FilterChip(
                selected = period == option,
                onClick = { onChange(option) },
                label = { Text(label) }
            )
        }
    }
}

@Composable
internal fun DesktopCalendarScrollBar(
    period: DesktopCalendarPeriod,
    enabled: Boolean,
    onStep: (Int) -> Unit,
    onNudge: suspend (Int) -> Unit
) {
    val previousLabel = tr("calendar.scroll_previous")
    val nextLabel = tr("calendar.scroll_next")
    val dragLabel = tr("calendar.scroll_drag")
    val currentNudge by rememberUpdatedState(onNudge)
    // Both values are keyed on period, so changing the period drops any drag in progress and
    // recentres the handle.
    var dragging by remember(period) { mutableStateOf(false) }
    var displacement by remember(period) { mutableFloatStateOf(0f) }
    // Snap while dragging so the handle tracks the pointer exactly; spring when released so it
    // eases back to the centre.
    val animatedDisplacement by animateFloatAsState(
        targetValue = displacement,
        animationSpec = if (dragging) {
            snap()
        } else {
            spring()
        }
    )
    // Repeating stays off until the handle leaves a dead zone of 4% of its travel, and it turns
    // off whenever the bar is disabled or no drag is active.
    val direction = when {
        !enabled -> 0
        !dragging -> 0
        abs(displacement) < 0.04f -> 0
        else -> sign(displacement).toInt()
    }
    // The effect restarts whenever direction changes, which cancels the running loop; returning to
    // 0 therefore stops nudging, and a new direction nudges at once before the first pause.
    LaunchedEffect(period, direction) {
        if (direction == 0) return@LaunchedEffect
        currentNudge(direction)
        while (true) {
            // The further the handle is pulled, the shorter the pause between steps.
            val fastest = if (period.kind == CalendarRangeKind.DAYS) 75 else 190
            // displacement is read afresh each turn, so moving the handle mid-hold changes the
            // pace; for DAYS at full pull the pause is 75 ms, and at half pull it is 75 + 150 =
            // 225 ms.
            delay((fastest + (1f - abs(displacement)) * 300f).toLong())
            currentNudge(direction)
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A click makes one discrete step through onStep, separate from the repeating onNudge
        // path.
        IconButton(
            onClick = { onStep(-1) },
            enabled = enabled,
            modifier = Modifier.semantics { contentDescription = previousLabel }
        ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null) }
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .height(32.dp),
            contentAlignment = Alignment.Center
        ) {
            // The handle width is capped so it never exceeds a very narrow bar.
            val handleWidth = minOf(42.dp, maxWidth)
            val density = LocalDensity.current
            // Travel is half the free width, so displacement ±1 puts the handle against either
            // end; for example maxWidth 242 dp with a 42 dp handle gives 100 dp. The floor of 1 px
            // keeps the division in the drag callback finite.
            val travelPx = with(density) { ((maxWidth - handleWidth) / 2).toPx() }.coerceAtLeast(1f)
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .background(MorgaAppearance.line, CircleShape)
            )
            Box(
                Modifier
                    .offset { IntOffset((animatedDisplacement * travelPx).roundToInt(), 0) }
                    .size(handleWidth, 28.dp)
                    .draggable(
                        state = rememberDraggableState { delta ->
                            displacement = (displacement + delta / travelPx).coerceIn(-1f, 1f)
                        },
                        orientation = Orientation.Horizontal,
                        enabled = enabled,
                        onDragStarted = { dragging = true },
                        onDragStopped = { dragging = false; displacement = 0f }
                    )
                    .semantics { contentDescription = dragLabel },
                contentAlignment = Alignment.Center
            ) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(10.dp)
                        .background(
                            MorgaAppearance.blue.copy(alpha = if (enabled) 1f else 0.35f),
                            CircleShape
                        )
                )
            }
        }
        IconButton(
            onClick = { onStep(1) },
            enabled = enabled,
            modifier = Modifier.semantics { contentDescription = nextLabel }
        ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) }
    }
}

/**
 * When disabled the receiver is returned unchanged. Otherwise the handler is keyed on both
 * parameters, so it restarts when either one changes.
 */
internal fun Modifier.desktopCalendarWheel(
    enabled: Boolean,
    verticalWheelChangesPeriod: Boolean,
    onScroll: (Int) -> Unit
): Modifier = if (!enabled) this else pointerInput(verticalWheelChangesPeriod, onScroll) {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass sees scroll events before descendant handlers do.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type != PointerEventType.Scroll) continue
            val change = event.changes.firstOrNull() ?: continue
            val delta = change.scrollDelta
            // Horizontal scroll always wins. Vertical scroll counts only when the flag is set or
            // Shift is held. Only the sign is used, so one event moves one step whatever its size.
            val effective = when {
                delta.x != 0f -> delta.x
                !verticalWheelChangesPeriod && !event.keyboardModifiers.isShiftPressed -> 0f
                else -> delta.y
            }
            if (effective == 0f) continue
            onScroll(sign(effective).toInt())
            // Changes are marked consumed only when a step was sent; ignored events pass on
            // untouched.
            event.changes.forEach { it.consume() }
        }
    }
}
