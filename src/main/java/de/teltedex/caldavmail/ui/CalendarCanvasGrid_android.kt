/*
 * Renders the calendar grid on Android through a native canvas view. It clamps the day count, then
 * lays out all-day bars and timed cards, grouping the timed cards by their first day. It builds
 * localized labels and pixel font sizes, and packs these with the edit state into one model.
 * AndroidView creates the view once and rebinds it with the model and callbacks.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import de.teltedex.caldavmail.domain.CalendarEvent

@Composable
internal fun PlatformCanvasCalendarGrid(
    input: CalendarCanvasGridInput,
    editing: CalendarGridEditing,
    canEdit: (CalendarEvent) -> Boolean,
    onNewEvent: (Long?) -> Unit,
    onOpenEvent: (CalendarEvent) -> Unit,
    onSelectEvent: (CalendarEvent?) -> Unit,
    onVisibleDay: (Int) -> Unit,
    modifier: Modifier,
): Boolean {
    // The count is clamped to 1..14, so 0 becomes 1 and 30 becomes 14.
    val dayCount = input.dayCount.coerceIn(1, 14)
    val anchor = calendarDayWindow(dayCount, 0)
    val virtualOriginal = editing.selection?.original
    // A drag anchor takes precedence over the proposed selection. This value only keys the cache,
    // so the layout is recomputed while an edit moves.
    val projectionKey = editing.dragAnchor ?: editing.selection?.proposed
    val layouts = remember(input.events, anchor, virtualOriginal, projectionKey) {
        // Each event passes through the edit state first, so the layouts reflect a dragged or
        // proposed position.
        val normalEvents = input.events.map(editing::eventInGrid)
        val allDay = calendarAllDayEventLayouts(normalEvents, anchor)
        // The map key is the first day index of each event's range plus 10_000.
        val timedByWeek = normalEvents
            .filterNot(::calendarEventUsesAllDayLane)
            .groupBy { calendarEventDayRange(it, anchor).first + 10_000 }
            .mapValues { (_, events) ->
                calendarTimedEventLayouts(events).map { placed ->
                    val minutes = calendarGridCardMinutes(placed.event)
                    // The card keeps its placement and the start and end minutes from
                    // calendarGridCardMinutes.
                    CalendarCanvasTimedCard(placed, minutes.first, minutes.second)
                }
            }
        CalendarCanvasLayout(allDay, timedByWeek)
    }
    val i18n = LocalMorgaI18n.current
    val density = LocalDensity.current
    val labels = CalendarCanvasLabels(
        i18n = i18n,
        tasks = tr("agenda.tasks"),
        allDay = tr("calendar.all_day"),
        newEvent = tr("calendar.new_event"),
        edit = tr("calendar.grid_edit"),
        start = tr("calendar.grid_edit_start"),
        end = tr("calendar.grid_edit_end"),
        rulerFont = with(density) { 12.sp.toPx() },
        eventFont = with(density) { calendarGridEventFontSize(dayCount).sp.toPx() },
        barFont = with(density) { calendarGridEventFontSize(dayCount).coerceAtMost(10f).sp.toPx() },
    )
    val model = CalendarCanvasModel(
        input = input,
        anchor = anchor,
        days = dayCount,
        layout = layouts,
        labels = labels,
        selected = virtualOriginal,
        preview = editing.preview,
        editing = editing.active,
        busy = editing.busy,
    )
    AndroidView(
        modifier = modifier,
        factory = ::CalendarCanvasView,
        update = { view ->
            view.bind(
                model = model,
                editing = editing,
                canEdit = canEdit,
                onNewEvent = onNewEvent,
                onOpenEvent = onOpenEvent,
                onSelectEvent = onSelectEvent,
                onVisibleDay = onVisibleDay,
            )
        },
    )
    return true
}
