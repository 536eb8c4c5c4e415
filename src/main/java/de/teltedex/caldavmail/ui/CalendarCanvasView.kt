/*
 * Draws a scrollable multi-day calendar grid on a Canvas: a day header row, a band of all-day bar
 * lanes, an optional strip of undated tasks and a 24-hour timeline, with an hour gutter on the
 * left. bind stores the model and callbacks, clears caches that depend on changed inputs, and
 * calls rebuild, which places Card rectangles in content coordinates for the visible page range.
 * onDraw, hit testing and accessibility map those rectangles to the screen through xOffset plus a
 * per-section vertical translation. Touch input goes through a GestureDetector that locks one
 * scroll axis per gesture, while dragging the selected card's body or grips is handed to
 * CalendarGridEditing. An ExploreByTouchHelper exposes slots, cards and grips as virtual nodes
 * that are rebuilt lazily after nodesDirty is set.
 */
package de.teltedex.caldavmail.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.LruCache
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.OverScroller

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.ACTION_CLICK
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.ACTION_LONG_CLICK
import androidx.customview.widget.ExploreByTouchHelper

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.sameStoredOccurrence

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class CalendarCanvasView(context: Context) : View(context) {
  private lateinit var model: CalendarCanvasModel
  private lateinit var editing: CalendarGridEditing
  /**
   * Callbacks stay as these no-ops, and no card is editable, until bind replaces them.
   */
  private var canEdit: (CalendarEvent) -> Boolean = { false }
  private var onNewEvent: (Long) -> Unit = {}
  private var onOpenEvent: (CalendarEvent) -> Unit = {}
  private var onSelectEvent: (CalendarEvent?) -> Unit = {}
  private var onVisibleDay: (Int) -> Unit = {}
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val scale = resources.displayMetrics.density
  private val paper = MorgaAppearance.paper.toArgb()
  private val ink = MorgaAppearance.ink.toArgb()
  private val muted = MorgaAppearance.muted.toArgb()
  private val line = MorgaAppearance.line.toArgb()
  private val gold = MorgaAppearance.Gold.toArgb()
  private val blue = MorgaAppearance.blue
  private val shade = MorgaAppearance.ink.copy(alpha = .055f)
  /**
   * Fixed layout sizes in pixels, scaled by the display density through dp().
   */
  private val gutter = dp(52f)
  private val header = dp(42f)
  private val taskRow = dp(24f)
  private val grip = dp(12f)
  private val gripSlop = dp(24f)
  private val unitStroke = dp(1f)
  private val dash = DashPathEffect(floatArrayOf(dp(4f), dp(4f)), 0f)
  /**
   * Day entries hold a label and tints derived from the anchor, labels, today and the weekend
   * colours, so bind evicts them all when any of those inputs change.
   */
  private val days = LruCache<Int, Day>(64)
  /**
   * Each key holds the text, width, size, colour, line count and alignment, so an identical
   * caption reuses its StaticLayout instead of being laid out again every frame.
   */
  private val captions = LruCache<Caption, StaticLayout>(256)
  private val hourLabels = (0..23).map { hour ->
    "${hour.toString().padStart(2, '0')}:00"
  }
  private val gestures: GestureDetector
  private val scroller = OverScroller(context)
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  private val accessibility = GridAccessibility()
  /**
   * Maps an event (and optionally one of its grips) to a stable virtual view id, so accessibility
   * focus keeps its target across rebuilds; bind prunes entries whose event is gone.
   */
  private val eventIds = mutableMapOf<NodeKey, Int>()
  private val nodes = mutableMapOf<Int, Node>()
  /**
   * Event ids start above every slot id: the largest slot id is 20000 * 25 + 23 + 2 = 500025.
   */
  private var nextEventId = 1_000_000
  private var nodesDirty = true
  /**
   * Inclusive range of pages under the viewport; onDraw and onTouchEvent do nothing while it is
   * empty, that is, before the first rebuild.
   */
  private var shownRange = IntRange.EMPTY
  private var cards = emptyList<Card>()
  /**
   * Both start at 1 so divisions by them are defined before layout; onSizeChanged reads hourHeight
   * == 1f as "not laid out yet" and then scrolls to the start hour.
   */
  private var dayWidth = 1f
  private var hourHeight = 1f
  /**
   * Content x at the left edge of the day area; page 10000 sits at 0, so earlier pages give
   * negative offsets.
   */
  private var xOffset = 0f
  private var yOffset = 0f
  private var taskOffset = 0f
  private var barRow = 0f
  private var barHeight = 0f
  private var expanded = false
  private var laneCount = 0
  private var shownLanes = 0
  private var taskHeight = 0f
  /**
   * Set while a visible-day report is posted, so several requests in one frame produce a single
   * callback.
   */
  private var reportPending = false
  private var lastReportedDay: Int? = null
  /**
   * Page on which the undated tasks are drawn, or null when that page is outside the visible
   * range.
   */
  private var tasksPage: Int? = null
  /**
   * dragging is the active card drag; dragCandidate is the selected card part under the finger at
   * ACTION_DOWN, held until the finger passes the touch slop.
   */
  private var dragging: Drag? = null
  private var dragCandidate: Drag? = null
  /**
   * Cell tapped once; a second tap on the same cell creates an event there.
   */
  private var pending: Slot? = null
  private var fingerDown = false
  /**
   * Scroll direction locked for the current gesture; null while no scroll has happened yet.
   */
  private var axis: ScrollAxis? = null
  private var startX = 0f
  private var startY = 0f
  private var flinging = false
  /**
   * True when the current touch began by stopping a fling, so that touch neither taps nor
   * long-presses.
   */
  private var stoppedFling = false
  /**
   * Both band edges are computed on each read because barHeight and taskHeight change when lanes
   * or tasks change.
   */
  private val tasksTop get() = header + barHeight
  private val timelineTop get() = header + barHeight + taskHeight

  init {
    ViewCompat.setAccessibilityDelegate(this, accessibility)
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    isFocusable = true
    gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
      // Returning true claims the stream, so the detector keeps receiving the rest of the gesture.
      override fun onDown(event: MotionEvent) = true
      override fun onSingleTapUp(event: MotionEvent): Boolean {
        // A touch that stopped a fling or already scrolled is not treated as a tap.
        if (stoppedFling || axis != null) return true
        val tapped = cardAt(event.x, event.y)
        val slot = slotAt(event.x, event.y)
        when {
          // A tap in the gutter beside the bar band toggles collapsed lanes, but only when more
          // than three lanes exist, matching the arrow drawn in onDraw.
          event.x < gutter && event.y in header..<tasksTop && laneCount > 3 -> toggleBars()
          tapped != null -> open(tapped)
          slot != null -> showSlot(slot)
          // In editing mode, a tap on the day header clears the selection.
          model.editing && event.y < header -> onSelectEvent(null)
        }
        return true
      }

      override fun onLongPress(event: MotionEvent) {
        // A long press on a selected card's grip or body is left for the drag path, because dragAt
        // already set dragCandidate at ACTION_DOWN.
        if (!stoppedFling && axis == null && dragCandidate == null) {
          cardAt(event.x, event.y)?.let(::select)
        }
      }

      override fun onScroll(
        start: MotionEvent?,
        current: MotionEvent,
        dx: Float,
        dy: Float
      ): Boolean {
        // The axis is chosen once from the first scroll delta: mostly horizontal means DAYS;
        // vertical inside a task strip that can scroll means TASKS; anything else means HOURS. The
        // pending slot is dropped because the tap turned into a scroll.
        if (axis == null) {
          if (abs(dx) > abs(dy)) {
            axis = ScrollAxis.DAYS
          } else if (start != null && start.y in tasksTop..<timelineTop && maxTaskY() > 0) {
            axis = ScrollAxis.TASKS
          } else {
            axis = ScrollAxis.HOURS
          }
          pending = null
        }
        // Only the locked axis moves. GestureDetector reports the distance as previous minus
        // current, so a finger moving left gives a positive dx and shows later days.
        moveTo(
          xOffset + if (axis == ScrollAxis.DAYS) dx else 0f,
          yOffset + if (axis == ScrollAxis.HOURS) dy else 0f,
          taskOffset + if (axis == ScrollAxis.TASKS) dy else 0f
        )
        return true
      }

      override fun onFling(
        start: MotionEvent?,
        current: MotionEvent,
        vx: Float,
        vy: Float
      ): Boolean {
        val action = axis ?: return false
        // The task strip only follows the finger and has no fling.
        if (action == ScrollAxis.TASKS) return false
        // Velocities are negated because offsets grow opposite to the finger's motion; the bounds
        // match the clamps in moveTo, and computeScroll then advances the fling.
        scroller.fling(
          xOffset.roundToInt(),
          yOffset.roundToInt(),
          if (action == ScrollAxis.DAYS) -vx.roundToInt() else 0,
          if (action == ScrollAxis.HOURS) -vy.roundToInt() else 0,
          xFor(0).roundToInt(),
          maxX().roundToInt(),
          0,
          maxY().roundToInt()
        )
        flinging = true
        postInvalidateOnAnimation()
        return true
      }
    })
  }

  fun bind(
    model: CalendarCanvasModel,
    editing: CalendarGridEditing,
    canEdit: (CalendarEvent) -> Boolean,
    onNewEvent: (Long) -> Unit,
    onOpenEvent: (CalendarEvent) -> Unit,
    onSelectEvent: (CalendarEvent?) -> Unit,
    onVisibleDay: (Int) -> Unit
  ) {
    this.editing = editing
    this.canEdit = canEdit
    this.onNewEvent = onNewEvent
    this.onOpenEvent = onOpenEvent
    this.onSelectEvent = onSelectEvent
    this.onVisibleDay = onVisibleDay
    // previous is null only on the first bind.
    val previous = if (::model.isInitialized) this.model else null
    // Callbacks are refreshed above on every call; if the model is equal to the last one, nothing
    // else needs recomputing.
    if (previous == model) return
    this.model = model
    if (
      previous == null ||
      previous.anchor != model.anchor ||
      previous.labels != model.labels ||
      previous.input.today != model.input.today ||
      previous.input.saturday != model.input.saturday ||
      previous.input.sunday != model.input.sunday
    ) {
      days.evictAll()
    }
    // The event and task lists are compared by reference, which is a cheap check for whether a new
    // list arrived.
    if (
      previous == null ||
      previous.input.events !== model.input.events ||
      previous.input.undatedTasks !== model.input.undatedTasks
    ) {
      // Builds the keys of every event still present as a bar, timed card or task; removing the
      // stale keys also drops the grip ids stored under them.
      val live = buildSet {
        model.layout.bars.mapTo(this) { eventKey(it.event, Section.BAR) }
        model.layout.timed.values.flatten().mapTo(this) {
          eventKey(it.layout.event, Section.TIMED)
        }
        model.input.undatedTasks.mapTo(this) { eventKey(it, Section.TASK) }
      }
      eventIds.keys.removeAll { it.event !in live }
    }
    // A pending slot is discarded whenever the number of visible days changes.
    if (previous == null || previous.days != model.days) pending = null
    // Layout runs only after the view has a size. A change that affects only the preview skips
    // rebuild: previous.copy(preview = model.preview) then equals the model.
    if (width > 0 && height > 0 && (previous == null || previous.copy(preview = model.preview) != model)) {
      // Keeps the scroll position as a fractional page count. For example, xOffset 600 with
      // dayWidth 150 is 4.0 pages; if dayWidth becomes 100, xOffset is set to 400 and the same
      // first day stays in view.
      val kept = if (previous == null) 0f else xOffset / dayWidth
      // Day width is rounded to whole pixels. For example, a width of 1080 with a 136.5 px gutter
      // over 7 days gives 134.79, which rounds to 135.
      dayWidth = ((width - gutter) / model.days).roundToInt().coerceAtLeast(1).toFloat()
      if (previous == null || previous.days != model.days) {
        scroller.forceFinished(true)
        flinging = false
        xOffset = kept * dayWidth
      }
      // During a horizontal drag or fling, lane heights are kept so that bar rows do not jump
      // while the finger is moving.
      val preserveLanes = (fingerDown || flinging) && axis == ScrollAxis.DAYS
      // The view jumps back to the start hour only when the model's start hour changed.
      rebuild(preserveLanes, previous?.input?.startHour != model.input.startHour)
      if (previous == null || previous.days != model.days) scheduleReport()
    }
    invalidate()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    // Without a bound model there is nothing to measure; the first layout then happens in bind.
    if (!::model.isInitialized || w <= 0 || h <= 0) return
    // The same fractional-page preservation as in bind, but applied for any size change; an active
    // fling is stopped because its bounds were computed for the old width.
    val x = xOffset / dayWidth
    if (flinging) scroller.forceFinished(true)
    flinging = false
    dayWidth = ((w - gutter) / model.days).roundToInt().coerceAtLeast(1).toFloat()
    xOffset = x * dayWidth
    // hourHeight == 1f means no earlier layout, so the timeline is positioned at the start hour.
    rebuild(false, hourHeight == 1f)
    scheduleReport()
  }

  // Page 10000 is the anchor day; pages run from 0 to 20000.
  private fun xFor(day: Int) = (day - 10000) * dayWidth
  /**
   * Converts a view x to a page. For example, x at the gutter edge with xOffset 250 and dayWidth
   * 100 gives floor(2.5) = 2, that is, page 10002; the result is clamped to the page bounds.
   */
  private fun dayAt(x: Float) =
    (floor((x - gutter + xOffset) / dayWidth).toInt() + 10000)
      .coerceIn(0, 20000)
  /**
   * The timeline's scroll range is the full 24 hours minus its visible height, or zero when
   * everything fits.
   */
  private fun maxY() = (24f * hourHeight - (height - timelineTop)).coerceAtLeast(0f)
  /**
   * Tasks scroll only by the rows that do not fit into the visible strip.
   */
  private fun maxTaskY() = (model.input.undatedTasks.size * taskRow - taskHeight).coerceAtLeast(0f)
  /**
   * Largest xOffset: the viewport then ends at the right edge of page 20000, assuming it spans
   * model.days pages.
   */
  private fun maxX() = xFor(20001) - dayWidth * model.days

  /**
   * Builds or fetches the Day for a page; the window is computed from the page's offset relative
   * to the anchor, and barTint lays a faint ink shade over the day's base tint.
   */
  private fun day(day: Int) = days.get(day) ?: run {
    val window = calendarDayWindow(model.days, day - 10000)
    val kind = calendarDayKind(window, 0)
    val base = calendarDayTint(kind, model.input.today, model.input.saturday, model.input.sunday)
    val value = Day(
      window,
      calendarDayLabel(window, 0, model.labels.i18n.language.code),
      base.toArgb(),
      shade.compositeOver(base).toArgb()
    )
    days.put(day, value)
    value
  }

  /**
   * Recomputes the visible range, the lane and band heights, the hour scale and the Card list;
   * keepLanes keeps the band geometry while scrolling horizontally.
   */
  private fun rebuild(keepLanes: Boolean = false, resetHour: Boolean = false) {
    // The right end uses width - .5 so that a page boundary lying exactly on the right edge does
    // not add an invisible page; coerceAtLeast keeps the range valid in a view narrower than the
    // gutter.
    val range = IntRange(
      dayAt(gutter),
      dayAt((width - .5f).coerceAtLeast(gutter))
    )
    // A bar is kept when its half-open page span [startPage, endPageExclusive) overlaps the
    // inclusive visible range.
    val visibleBars = model.layout.bars.filter {
      it.startPage <= range.last && it.endPageExclusive > range.first
    }
    // The band geometry is computed fresh when lanes are not being preserved, or when nothing has
    // been shown yet.
    if (!keepLanes || shownRange.isEmpty()) {
      val selectedLane = model.selected?.let { event ->
        visibleBars.find { event.sameStoredOccurrence(it.event) }?.lane
      }
      laneCount = visibleBars.maxOfOrNull { it.lane + 1 } ?: 0
      if (laneCount <= 3) expanded = false
      // When expanded, all lanes are shown; otherwise one to three lanes, extended to include the
      // selected bar's lane. For example, 6 lanes with the selection in lane 4 gives max(3, 5) =
      // 5.
      shownLanes = if (expanded) laneCount else maxOf(laneCount.coerceIn(1, 3), (selectedLane ?: -1) + 1)
      // Rows are 34dp tall with a single lane, 30dp when a selected bar is visible, and 17dp
      // otherwise.
      barRow = dp(
        when {
          laneCount <= 1 -> 34f
          selectedLane != null -> 30f
          else -> 17f
        }
      )
      barHeight = barRow * shownLanes
      // All undated tasks are drawn on the page where the first task falls, and only when that
      // page is visible.
      tasksPage = model.input.undatedTasks.firstOrNull()
        ?.let { 10000 + calendarEventDayRange(it, model.anchor).first }
        ?.takeIf { it in range }
      // The strip shows at most three task rows; the remaining rows are reached through
      // taskOffset.
      taskHeight = tasksPage?.let { taskRow * minOf(3, model.input.undatedTasks.size) } ?: 0f
      val start = model.input.startHour.coerceIn(0, 23)
      // end is at least start + 1, so the divisor below is positive.
      val end = model.input.endHour.coerceIn(start + 1, 24)
      val previousRows = yOffset / hourHeight
      // Fits the start-to-end hours into the timeline. For example, a 1600 px timeline for hours 8
      // to 18 gives 160 px per hour, which is then clamped to the range 18dp to 96dp and rounded.
      hourHeight = ((height - timelineTop) / (end - start)).coerceIn(dp(18f), dp(96f)).roundToInt().toFloat()
      // The timeline either jumps to the start hour or keeps its previous position measured in
      // hour rows, scaled to the new height and clamped.
      yOffset = (if (resetHour) start.toFloat() else previousRows).times(hourHeight)
        .coerceIn(0f, maxY())
      taskOffset = taskOffset.coerceIn(0f, maxTaskY())
    }
    shownRange = range
    // Card rectangles are in content coordinates. Bar tops are absolute view y values below the
    // header, while task and timed tops start at 0 in their own band; translation() maps them onto
    // the screen.
    cards = buildList {
      visibleBars.forEach { layout ->
        if (layout.lane < shownLanes) {
          val top = header + layout.lane * barRow
          add(card(layout.event, xFor(layout.startPage), top, xFor(layout.endPageExclusive), top + barRow - unitStroke, Section.BAR))
        }
      }
      tasksPage?.let { day ->
        model.input.undatedTasks.forEachIndexed { index, event ->
          add(card(event, xFor(day), index * taskRow, xFor(day + 1), (index + 1) * taskRow - unitStroke, Section.TASK))
        }
      }
      for (day in range) {
        model.layout.timed[day].orEmpty().forEach { (layout, startMinutes, minutes) ->
          val slotWidth = dayWidth / layout.columnCount
          val left = xFor(day) + layout.column * slotWidth
          val top = startMinutes * hourHeight / 60f
          val cardWidth = (slotWidth - unitStroke).coerceAtLeast(dp(8f))
          // Cards are at least 20dp tall and are cut at the day's right edge and at midnight.
          add(card(layout.event, left, top, min(xFor(day + 1), left + cardWidth), min(hourHeight * 24f, top + (minutes * hourHeight / 60f).coerceAtLeast(dp(20f))), Section.TIMED))
        }
      }
    }.sortedBy { it.area.top }
    dirtyAccessibility()
  }

  /**
   * Tasks are always drawn in the BUSY style and are never marked selected.
   */
  private fun card(event: CalendarEvent, left: Float, top: Float, right: Float, bottom: Float, section: Section): Card {
    val color = calendarColor(event.calendarId, model.input.calendarColors)
    val style = if (section == Section.TASK) CalendarGridCardStyle.BUSY else calendarGridCardStyle(event)
    return Card(
      event = event,
      area = RectF(left, top, right, bottom),
      section = section,
      selected = section != Section.TASK && model.selected?.sameStoredOccurrence(event) == true,
      title = calendarDisplayTitle(event, model.labels.i18n),
      color = color,
      style = style,
      foreground = if (style == CalendarGridCardStyle.FREE || style == CalendarGridCardStyle.DECLINED) color.toArgb() else if (color.luminance() > .55f) ink else Color.White.toArgb()
    )
  }

  override fun onDraw(canvas: Canvas) {
    if (!::model.isInitialized || shownRange.isEmpty()) return
    fill(canvas, 0f, 0f, width.toFloat(), height.toFloat(), paper)
    canvas.save()
    canvas.clipRect(gutter, 0f, width.toFloat(), height.toFloat())
    // After this translation, content x maps to screen x, and the clip keeps day content out of
    // the gutter.
    canvas.translate(gutter - xOffset, 0f)
    for (day in shownRange) {
      val base = day(day)
      val left = xFor(day)
      val right = xFor(day + 1)
      // Each day paints its full-height tint, then the bar-and-task band tint, its header label
      // and a left rule.
      fill(canvas, left, 0f, right, height.toFloat(), base.tint)
      fill(canvas, left, header, right, tasksTop, base.barTint)
      caption(canvas, base.label, left, 0f, right, header, model.labels.rulerFont, ink, center = true)
      rule(canvas, left, 0f, left, height.toFloat())
    }
    // The slot highlight is drawn before the sections, so cards cover it.
    drawSlot(canvas)
    Section.entries.forEach { section ->
      canvas.save()
      // Each section is clipped to its own band (the viewport in content x) and shifted by its own
      // vertical scroll.
      canvas.clipRect(xOffset, sectionTop(section), xOffset + width - gutter, sectionBottom(section))
      canvas.translate(0f, translation(section))
      if (section == Section.TIMED) drawHourLines(canvas, xOffset, xOffset + width - gutter, false)
      // The band limits in section coordinates, used to skip cards that lie fully outside the
      // band.
      val minimum = sectionTop(section) - translation(section)
      val maximum = sectionBottom(section) - translation(section)
      cards.filter { it.section == section && it.area.bottom > minimum && it.area.top < maximum }
        .forEach { drawCard(canvas, it) }
      drawPreview(canvas, section)
      canvas.restore()
    }
    canvas.restore()
    // The gutter is drawn outside the horizontal translation and uses the same vertical shift as
    // the timeline, so hour labels line up with the hour lines.
    canvas.save()
    canvas.clipRect(0f, timelineTop, gutter, height.toFloat())
    canvas.translate(0f, timelineTop - yOffset)
    drawHourLines(canvas, 0f, gutter, true)
    canvas.restore()
    // The lane-toggle arrow appears only when the collapse logic applies, that is, with more than
    // three lanes.
    if (laneCount > 3) {
      caption(canvas, if (expanded) "▴" else "▾", 0f, tasksTop - dp(18f), gutter, tasksTop, model.labels.rulerFont, ink, center = true)
    }
    if (taskHeight > 0) {
      caption(canvas, model.labels.tasks, 0f, tasksTop, gutter, timelineTop, model.labels.rulerFont, ink, center = true)
    }
    rule(canvas, 0f, header, width.toFloat(), header)
    rule(canvas, 0f, tasksTop, width.toFloat(), tasksTop)
    if (taskHeight > 0) rule(canvas, 0f, timelineTop, width.toFloat(), timelineTop)
  }

  private fun sectionTop(section: Section) = when (section) {
    Section.BAR -> header
    Section.TASK -> tasksTop
    Section.TIMED -> timelineTop
  }

  private fun sectionBottom(section: Section) = when (section) {
    Section.BAR -> tasksTop
    Section.TASK -> timelineTop
    Section.TIMED -> height.toFloat()
  }

  /**
   * Bars do not scroll vertically; tasks and the timeline move by their own offsets.
   */
  private fun translation(section: Section) = when (section) {
    Section.BAR -> 0f
    Section.TASK -> tasksTop - taskOffset
    Section.TIMED -> timelineTop - yOffset
  }

  /**
   * Draws 25 boundaries in section coordinates, 0 through 24 hours; labels are drawn only for
   * hours 0 to 23.
   */
  private fun drawHourLines(canvas: Canvas, left: Float, right: Float, label: Boolean) {
    for (hour in 0..24) {
      val y = hour * hourHeight
      rule(canvas, left, y, right, y)
      if (label && hour < 24) caption(canvas, hourLabels[hour], left, y + dp(3f), right, y + model.labels.rulerFont * 1.4f + dp(3f), model.labels.rulerFont, muted, center = true)
    }
  }

  /**
   * Draws the pending cell with the day translation only, so the timed cell's top is converted to
   * view y by hand; a null hour marks the all-day band.
   */
  private fun drawSlot(canvas: Canvas) {
    val value = pending ?: return
    val top = value.hour?.let { timelineTop + it * hourHeight - yOffset } ?: header
    val bottom = value.hour?.let { top + hourHeight } ?: tasksTop
    val left = xFor(value.day) + unitStroke
    val right = xFor(value.day + 1) - unitStroke
    canvas.save()
    // The clip keeps a timed cell that has scrolled upward from covering the header or the task
    // strip.
    canvas.clipRect(xOffset, if (value.hour == null) header else timelineTop, xOffset + width - gutter, height.toFloat())
    fill(canvas, left, top, right, bottom, blue.copy(alpha = .12f).toArgb())
    caption(canvas, "+", left, top, right, bottom, model.labels.rulerFont * 1.5f, blue.toArgb(), center = true)
    canvas.restore()
  }

  private fun drawCard(canvas: Canvas, card: Card) {
    val area = card.area
    val color = card.color
    val style = card.style
    // A bar's left edge is clamped to the viewport, so a bar that starts off screen still shows
    // its title at the left.
    val left = if (card.section == Section.BAR) max(area.left, xOffset) else area.left
    val right = min(area.right, xOffset + width - gutter)
    if (left >= right) return
    canvas.save()
    // While a preview exists, the selected card is drawn at half alpha in its own layer; that
    // layer is closed at the first restore below, before the outer save.
    if (card.selected && model.preview != null) canvas.saveLayerAlpha(left, area.top, right, area.bottom, 128)
    canvas.clipRect(left, area.top, right, area.bottom)
    when (style) {
      CalendarGridCardStyle.BUSY -> fill(canvas, left, area.top, right, area.bottom, color.toArgb())
      CalendarGridCardStyle.FREE -> outline(canvas, area, color.toArgb(), unitStroke)
      CalendarGridCardStyle.TENTATIVE, CalendarGridCardStyle.DECLINED -> {
        val declined = style == CalendarGridCardStyle.DECLINED
        fill(canvas, left, area.top, right, area.bottom, color.copy(alpha = if (declined) .12f else .42f).toArgb())
        paint.color = color.copy(alpha = if (declined) .52f else 1f).toArgb()
        paint.strokeWidth = dp(if (declined) 1f else 3f)
        // Diagonal stripes 7dp apart, starting one card height to the left so the first stripe
        // also reaches the bottom-left corner.
        var x = left - area.height()
        while (x < right) { canvas.drawLine(x, area.bottom, x + area.height(), area.top, paint); x += dp(7f) }
        if (declined) outline(canvas, area, color.toArgb(), unitStroke, dashed = true)
      }
    }
    val bar = card.section == Section.BAR
    val timed = card.section == Section.TIMED
    caption(
      canvas,
      card.title,
      left + dp(if (bar && card.selected) 8f else 2f),
      area.top + dp(1f),
      (if (axis == ScrollAxis.DAYS) left + minOf(area.width(), (width - gutter).toFloat()) else right) - dp(if (bar && card.selected) 8f else 2f),
      area.bottom,
      if (bar) model.labels.barFont else model.labels.eventFont,
      card.foreground,
      lines = if (timed && !card.selected) 4 else 1,
      centerVertically = !timed
    )
    // Grips are drawn after the clip is restored, so they can extend beyond the card's edges.
    if (card.selected) outline(canvas, area, gold, dp(2f))
    if (card.selected && model.preview != null) canvas.restore()
    canvas.restore()
    if (!card.selected) return
    GripModes.forEach { mode ->
      gripArea(card, mode, false)?.let { part ->
        paint.color = gold
        canvas.drawRoundRect(part, dp(2f), dp(2f), paint)
      }
    }
  }

  /**
   * Draws the preview in the band of the selected card: bars span the preview's pages, and timed
   * previews occupy one day column at the preview's minutes, at least 20dp tall.
   */
  private fun drawPreview(canvas: Canvas, section: Section) {
    val event = model.preview ?: return
    val selected = cards.find { it.selected && it.section == section } ?: return
    val span = calendarEventDayRange(event, model.anchor)
    val start = 10000 + span.first
    val area = if (section == Section.BAR) {
      RectF(xFor(start), selected.area.top, xFor(10000 + span.last + 1), selected.area.bottom)
    } else {
      val (first, duration) = calendarGridCardMinutes(event)
      RectF(xFor(start), first * hourHeight / 60f, xFor(start) + dayWidth, first * hourHeight / 60f + (duration * hourHeight / 60f).coerceAtLeast(dp(20f)))
    }
    val color = calendarColor(event.calendarId, model.input.calendarColors)
    fill(canvas, area.left, area.top, area.right, area.bottom, color.copy(alpha = .85f).toArgb())
    outline(canvas, area, gold, dp(2f))
    val title = if (section == Section.BAR) calendarDisplayTitle(event, model.labels.i18n)
    else "${calendarInputTime(event.startEpochMillis)}–${calendarInputTime(event.endEpochMillis)}"
    caption(canvas, title, max(area.left, xOffset) + dp(3f), area.top + dp(2f), area.right - dp(2f), area.bottom, model.labels.barFont, if (color.luminance() > .55f) ink else Color.White.toArgb())
  }

  private fun caption(
    canvas: Canvas, value: String, left: Float, top: Float, right: Float, bottom: Float, size: Float, color: Int,
    center: Boolean = false, lines: Int = 1, centerVertically: Boolean = center
  ) {
    // Empty text and a zero-size area draw nothing and create no cache entry.
    if (left >= right || top >= bottom || value.isEmpty()) return
    // The width is truncated to whole pixels, with a minimum of 1, before it is used as the layout
    // width and the cache key.
    val key = Caption(value, (right - left).toInt().coerceAtLeast(1), size, color, lines, center)
    val layout = captions.get(key) ?: run {
      val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; this.color = color }
      StaticLayout.Builder.obtain(value, 0, value.length, text, key.width)
        .setAlignment(if (center) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL)
        .setIncludePad(false).setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).build()
        .also { captions.put(key, it) }
    }
    canvas.save()
    canvas.clipRect(left, top, right, bottom)
    // Vertical centering is clamped at 0, so text taller than the area starts at the top and is
    // clipped at the bottom.
    canvas.translate(left, if (centerVertically) top + ((bottom - top - layout.height) / 2f).coerceAtLeast(0f) else top)
    layout.draw(canvas)
    canvas.restore()
  }

  private fun fill(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float, color: Int) {
    paint.color = color
    canvas.drawRect(left, top, right, bottom, paint)
  }

  /**
   * The stroke is inset by half its width so it stays inside the area; style and pathEffect are
   * reset afterwards because every draw call shares the same paint.
   */
  private fun outline(canvas: Canvas, area: RectF, color: Int, width: Float, dashed: Boolean = false) {
    paint.color = color
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = width
    if (dashed) paint.pathEffect = dash
    val inset = width / 2f
    canvas.drawRect(area.left + inset, area.top + inset, area.right - inset, area.bottom - inset, paint)
    paint.style = Paint.Style.FILL
    paint.pathEffect = null
  }

  private fun rule(canvas: Canvas, x: Float, y: Float, endX: Float, endY: Float) {
    paint.color = line
    paint.strokeWidth = dp(.5f)
    canvas.drawLine(x, y, endX, endY, paint)
  }

  /**
   * Returns the START or END handle rectangle of a selected card in content coordinates. sensitive
   * = true gives the enlarged touch target; false gives the small drawn pill.
   */
  private fun gripArea(card: Card, mode: CalendarGridDrag, sensitive: Boolean): RectF? {
    val area = card.area
    val start = mode == CalendarGridDrag.START
    val slop = if (sensitive) gripSlop else 0f
    if (card.section == Section.BAR) {
      val edge = if (start) area.left else area.right
      // A bar whose edge is outside the viewport has no grip.
      if (edge < xOffset || edge > xOffset + width - gutter + 1f) return null
      // The pill sits min(dayWidth / 6, 12dp) inside the edge. For example, with dayWidth 60dp, a
      // sensitive START target spans from edge - 24dp to edge + 20dp.
      val visual = min(dayWidth / 6f, dp(12f)).let { if (start) edge + it else edge - it }
      val halfWidth = if (sensitive) min(dayWidth / 6f, dp(12f)) else dp(2f)
      val left = when { sensitive && start -> edge - slop; sensitive -> visual - halfWidth; else -> visual - halfWidth }
      val right = when { sensitive && !start -> edge + slop; sensitive -> visual + halfWidth; else -> visual + halfWidth }
      val half = min(area.height() / 2f, dp(if (sensitive) 14f else 9f))
      return RectF(left, area.centerY() - half, right, area.centerY() + half)
    } else {
      // The timed START grip sits one grip height above the top, but not above midnight; the END
      // grip sits at the bottom, kept at least one grip height before the end of the day.
      val edge = if (start) (area.top - grip).coerceAtLeast(0f) else min(area.bottom, hourHeight * 24f - grip)
      val halfWidth = min(area.width() / 2f, dp(if (sensitive) 24f else 12f))
      return if (sensitive) RectF(
        area.centerX() - halfWidth,
        (edge - if (start) slop else 0f).coerceAtLeast(0f),
        area.centerX() + halfWidth,
        minOf(hourHeight * 24f, edge + grip + if (!start) slop else 0f)
      ) else RectF(
        area.centerX() - halfWidth,
        edge + dp(4f),
        area.centerX() + halfWidth,
        edge + dp(8f)
      )
    }
  }

  /**
   * Finds the topmost card whose band contains y, after converting the touch point into that
   * section's content coordinates.
   */
  private fun cardAt(x: Float, y: Float) = cards.asReversed().find {
    x >= gutter && y in sectionTop(it.section)..<sectionBottom(it.section) &&
      it.area.contains(xOffset + x - gutter, y - translation(it.section))
  }

  /**
   * Maps a touch to a cell: the all-day band gives hour null, and the task strip gives no cell.
   * For example, with timelineTop 200, yOffset 480 and hourHeight 60, y 260 gives hour (60 + 480)
   * / 60 = 9.
   */
  private fun slotAt(x: Float, y: Float): Slot? {
    if (x < gutter || y < header) return null
    return when {
      y < tasksTop -> Slot(dayAt(x), null)
      y >= timelineTop -> Slot(dayAt(x), ((y - timelineTop + yOffset) / hourHeight).toInt().coerceIn(0, 23))
      else -> null
    }
  }

  /**
   * In editing mode, a tap on an empty cell only clears the selection. Otherwise the first tap
   * marks the cell, and a second tap on the same cell calls onNewEvent with the cell's start time,
   * using hour 0 for the all-day band.
   */
  private fun showSlot(value: Slot) {
    if (model.editing) {
      pending = null
      onSelectEvent(null)
    } else if (pending == value) {
      pending = null
      onNewEvent(calendarCellStart(day(value.day).window, 0, value.hour ?: 0))
    } else {
      pending = value
    }
    dirtyAccessibility()
    invalidate()
  }

  /**
   * In editing mode a tapped card becomes the selection, except for tasks, which cannot be
   * selected.
   */
  private fun open(value: Card) {
    pending = null
    if (!model.editing) onOpenEvent(value.event)
    else if (value.section != Section.TASK) onSelectEvent(value.event)
    dirtyAccessibility()
    invalidate()
  }

  /**
   * The result tells the accessibility long-click whether anything happened. Outside editing mode,
   * it switches editing on and selects the event.
   */
  private fun select(value: Card): Boolean {
    if (value.section == Section.TASK || !canEdit(value.event)) return false
    pending = null
    if (model.editing) {
      onSelectEvent(value.event)
    } else {
      editing.active = true
      editing.select(value.event)
    }
    return true
  }

  private fun toggleBars() {
    expanded = !expanded
    rebuild(keepLanes = false, resetHour = false)
    invalidate()
  }

  /**
   * Clamps all three offsets. A full rebuild, with lanes preserved, runs only when the first or
   * last visible page changes; otherwise only the accessibility nodes are marked stale.
   */
  private fun moveTo(x: Float, y: Float, task: Float = taskOffset) {
    xOffset = x.coerceIn(xFor(0), maxX())
    yOffset = y.coerceIn(0f, maxY())
    taskOffset = task.coerceIn(0f, maxTaskY())
    if (dayAt(gutter) != shownRange.first || dayAt((width - .5f).coerceAtLeast(gutter)) != shownRange.last) {
      rebuild(keepLanes = true, resetHour = false)
    }
    nodesDirty = true
    postInvalidateOnAnimation()
  }

  /**
   * Advances an active fling each frame; once the scroller reports it has finished, the gesture is
   * settled.
   */
  override fun computeScroll() {
    if (flinging && scroller.computeScrollOffset()) {
      moveTo(scroller.currX.toFloat(), scroller.currY.toFloat())
    } else if (flinging) {
      flinging = false
      settle()
    }
  }

  /**
   * After horizontal motion, the lanes are recomputed for the new range; after vertical motion,
   * only the accessibility tree is refreshed. Either way the axis lock is released.
   */
  private fun settle() {
    val settledDate = axis == ScrollAxis.DAYS
    axis = null
    if (settledDate) rebuild(keepLanes = false, resetHour = false) else dirtyAccessibility()
    scheduleReport()
    postInvalidateOnAnimation()
  }

  /**
   * Reports the first visible day as an offset from the anchor, after the current frame's work,
   * and only when it differs from the last day reported.
   */
  private fun scheduleReport() {
    if (reportPending) return
    reportPending = true
    post {
      reportPending = false
      if (!isAttachedToWindow || !::model.isInitialized) return@post
      val day = dayAt(gutter) - 10000
      if (lastReportedDay != day) {
        lastReportedDay = day
        onVisibleDay(day)
      }
    }
  }

  /**
   * Only the selected card can be dragged, and not while the model is busy. Grips are checked
   * before the body, and a touch on the body means MOVE.
   */
  private fun dragAt(x: Float, y: Float): Drag? {
    if (model.busy || x < gutter) return null
    val card = cards.find { it.selected } ?: return null
    if (y < sectionTop(card.section) || y >= sectionBottom(card.section)) return null
    val contentX = xOffset + x - gutter
    val contentY = y - translation(card.section)
    GripModes.firstNotNullOfOrNull { mode ->
      gripArea(card, mode, sensitive = true)?.takeIf { it.contains(contentX, contentY) }?.let { Drag(card, mode) }
    }?.let { return it }
    return if (card.area.contains(contentX, contentY)) Drag(card, CalendarGridDrag.MOVE) else null
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (!::model.isInitialized || shownRange.isEmpty()) return false
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // Keeps parent scroll containers from taking over a gesture that this view handles on
        // every axis.
        parent.requestDisallowInterceptTouchEvent(true)
        fingerDown = true
        // Records whether this touch stopped a fling before the fling is cleared; settle then
        // finishes that earlier gesture.
        stoppedFling = flinging
        if (flinging) {
          scroller.forceFinished(true)
          flinging = false
          settle()
        }
        startX = event.x
        startY = event.y
        dragCandidate = if (stoppedFling) null else dragAt(startX, startY)
      }
      MotionEvent.ACTION_MOVE -> {
        val candidate = dragCandidate
        val dx = event.x - startX
        val dy = event.y - startY
        // A drag starts once the finger moves past the touch slop on either axis and editing
        // accepts it; a synthetic cancel stops the detector from firing a tap or long press. The
        // candidate is cleared in both cases, so a refused drag continues as an ordinary scroll.
        if (candidate != null && dragging == null && max(abs(dx), abs(dy)) > touchSlop) {
          if (editing.beginDrag(candidate.card.event)) {
            dragging = candidate
            val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
            gestures.onTouchEvent(cancel)
            cancel.recycle()
          }
          dragCandidate = null
        }
        dragging?.let {
          // dx and dy are totals measured from the down point, not per-event steps.
          editing.dragByPixels(it.mode, dx, dy, dayWidth, hourHeight)
          return true
        }
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
        // A second finger ends a drag just as a cancel does.
        val cancelled = event.actionMasked != MotionEvent.ACTION_UP
        val hadDrag = dragging != null
        if (hadDrag) editing.endDrag(cancelled)
        dragging = null
        dragCandidate = null
        // The detector sees the release only when no drag took place; this is where onFling can
        // set flinging, so it must run before the check below.
        if (!hadDrag) gestures.onTouchEvent(event)
        // fingerDown and the parent lock are reset only when the gesture really ends; without a
        // fling, the axis is settled immediately.
        if (event.actionMasked != MotionEvent.ACTION_POINTER_DOWN) {
          fingerDown = false
          parent.requestDisallowInterceptTouchEvent(false)
          if (!flinging) settle()
        }
        return true
      }
    }
    gestures.onTouchEvent(event)
    return true
  }

  /**
   * Cancels any drag in progress so the editing state is not left half-finished after the view
   * leaves the window.
   */
  override fun onDetachedFromWindow() {
    scroller.forceFinished(true)
    flinging = false
    if (dragging != null) editing.endDrag(true)
    dragging = null
    dragCandidate = null
    super.onDetachedFromWindow()
  }

  override fun dispatchKeyEvent(event: KeyEvent) =
    accessibility.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)

  override fun dispatchHoverEvent(event: MotionEvent) =
    accessibility.dispatchHoverEvent(event) || super.dispatchHoverEvent(event)

  override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    accessibility.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
  }

  /**
   * Invalidating the root is deferred while a finger is down or a fling runs; nodesDirty still
   * makes the next query rebuild the nodes.
   */
  private fun dirtyAccessibility() {
    nodesDirty = true
    if (!(fingerDown || flinging)) accessibility.invalidateRoot()
  }

  /**
   * An event's identity for id lookup, including its section, so the same event shown as a bar and
   * as a timed card gets separate ids.
   */
  private fun eventKey(event: CalendarEvent, section: Section) = EventKey(
    event.calendarId,
    event.uid,
    event.resourceId,
    event.recurrenceId,
    section
  )

  /**
   * Converts a content rectangle into view pixels and cuts it to the section's band.
   * Rect.intersect writes the overlap into result and returns false, giving null, when there is
   * none.
   */
  private fun visibleBounds(area: RectF, section: Section): Rect? {
    val result = Rect()
    RectF(area).apply {
      offset(gutter - xOffset, translation(section))
    }.roundOut(result)
    return result.takeIf {
      it.intersect(gutter.toInt(), sectionTop(section).toInt(), width, sectionBottom(section).toInt())
    }
  }

  // Node ids: 0 is the lane toggle, slots use page * 25 + hour + 2, events and grips start at 1,000,000.
  private fun virtualNodes(): Map<Int, Node> {
    // Nodes are reused until something marks them dirty. Slot ids cannot collide: page p uses ids
    // 25p + 1 (all-day) through 25p + 25 (hour 23).
    if (!nodesDirty) return nodes
    nodes.clear()
    nodesDirty = false
    if (shownRange.isEmpty()) return nodes
    if (laneCount > 3) {
      nodes[0] = Node(Rect(0, header.toInt(), gutter.toInt(), tasksTop.toInt()), model.labels.allDay, expand = true)
    }
    for (page in shownRange) {
      val label = day(page).label
      // Hour -1 stands for the page's all-day cell.
      for (hour in -1 until 24) {
        val allDay = hour == -1
        val section = if (allDay) Section.BAR else Section.TIMED
        val top = if (allDay) header else hour * hourHeight
        val bottom = if (allDay) tasksTop else top + hourHeight
        val bounds = visibleBounds(RectF(xFor(page), top, xFor(page + 1), bottom), section) ?: continue
        val slot = Slot(page, hour.takeUnless { allDay })
        val name = if (allDay) model.labels.allDay else hourLabels[hour]
        nodes[page * 25 + hour + 2] = Node(bounds, "$label, $name", slot = slot)
      }
    }
    for (card in cards) {
      val key = eventKey(card.event, card.section)
      val title = card.title.ifBlank { model.labels.newEvent }
      val label = if (card.section == Section.TIMED) "$title, ${calendarInputTime(card.event.startEpochMillis)}" else title
      visibleBounds(card.area, card.section)?.let { bounds ->
        val id = eventIds.getOrPut(NodeKey(key, null)) { nextEventId++ }
        nodes[id] = Node(bounds, label, card = card)
      }
      // Grip nodes exist only for the selected card and only while the model is not busy, matching
      // what dragAt allows.
      if (card.selected && !model.busy) {
        for (mode in GripModes) {
          val area = gripArea(card, mode, true) ?: continue
          val bounds = visibleBounds(area, card.section) ?: continue
          val id = eventIds.getOrPut(NodeKey(key, mode)) { nextEventId++ }
          val name = if (mode == CalendarGridDrag.START) model.labels.start else model.labels.end
          nodes[id] = Node(bounds, name, card = card, resize = mode)
        }
      }
    }
    return nodes
  }

  private inner class GridAccessibility : ExploreByTouchHelper(this@CalendarCanvasView) {
    /**
     * The nodes map keeps insertion order, so findLast prefers grips over cards and cards over
     * slots where their areas overlap.
     */
    override fun getVirtualViewAt(x: Float, y: Float) = virtualNodes().entries
      .findLast { (_, value) -> value.bounds.contains(x.toInt(), y.toInt()) }?.key
      ?: ExploreByTouchHelper.INVALID_ID

    override fun getVisibleVirtualViews(virtualViewIds: MutableList<Int>) {
      virtualViewIds.addAll(virtualNodes().keys)
    }

    override fun onPopulateNodeForVirtualView(virtualViewId: Int, node: AccessibilityNodeInfoCompat) {
      val value = virtualNodes()[virtualViewId]
      node.contentDescription = value?.description.orEmpty()
      node.setBoundsInParent(value?.bounds ?: Rect())
      // An unknown id still gets an empty description and empty bounds, as the helper expects for
      // every node.
      if (value == null) return
      node.className = "android.widget.Button"
      node.isSelected = (value.slot != null && value.slot == pending) || value.card?.selected == true ||
        (value.expand && expanded)
      // Grips are adjusted with scroll forward and backward instead of a click.
      if (value.resize != null) {
        node.isScrollable = true
        node.addAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD)
        node.addAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD)
      } else {
        node.isClickable = true
        // The click is labelled as creating a new event only on the pending cell, where the next
        // click does create one.
        node.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat(ACTION_CLICK, model.labels.newEvent.takeIf { value.slot != null && value.slot == pending }))
        if (value.card?.let { it.section != Section.TASK && canEdit(it.event) } == true) {
          node.isLongClickable = true
          node.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat(ACTION_LONG_CLICK, model.labels.edit))
        }
      }
    }

    override fun onPopulateNodeForHost(node: AccessibilityNodeInfoCompat) {
      super.onPopulateNodeForHost(node)
      node.isScrollable = true
      node.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_LEFT)
      node.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_RIGHT)
      node.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_UP)
      node.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_DOWN)
      node.addAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD)
      node.addAction(AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD)
    }

    override fun performAccessibilityAction(host: View, action: Int, arguments: Bundle?): Boolean {
      if (!::model.isInitialized || shownRange.isEmpty()) return super.performAccessibilityAction(host, action, arguments)
      // Horizontal scroll actions move one day; vertical ones move one visible timeline height, at
      // least one hour. Setting the axis lets settle recompute lanes after a horizontal move.
      val page = (height - timelineTop).coerceAtLeast(hourHeight)
      val next = when (action) {
        AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_LEFT.id -> xOffset - dayWidth to yOffset
        AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_RIGHT.id -> xOffset + dayWidth to yOffset
        AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD,
        AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_UP.id -> xOffset to yOffset - page
        AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD,
        AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SCROLL_DOWN.id -> xOffset to yOffset + page
        else -> return super.performAccessibilityAction(host, action, arguments)
      }
      axis = if (next.first != xOffset) ScrollAxis.DAYS else ScrollAxis.HOURS
      pending = null
      moveTo(next.first, next.second)
      settle()
      return true
    }

    override fun onPerformActionForVirtualView(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
      val value = virtualNodes()[virtualViewId] ?: return false
      // A long click is handled only on a card that select accepts.
      if (action == ACTION_LONG_CLICK) return value.card?.let(::select) == true
      if (action == ACTION_CLICK) {
        if (value.resize != null) return false
        if (value.expand) {
          toggleBars()
          return true
        }
        // A node's card takes precedence over its slot; a node with neither reports that no action
        // ran.
        value.card?.let(::open) ?: value.slot?.let(::showSlot) ?: return false
        return true
      }
      val mode = value.resize ?: return false
      val card = value.card ?: return false
      val direction = when (action) {
        AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD -> 1
        AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD -> -1
        else -> return false
      }
      if (!editing.beginDrag(card.event)) return false
      // Passes ±1 as the first step for bars and ±15 as the second step for timed cards, wrapped
      // in beginDrag and endDrag(false) just like a finished touch drag.
      editing.drag(mode, direction.takeIf { card.section == Section.BAR } ?: 0, (direction * 15).takeIf { card.section == Section.TIMED } ?: 0)
      editing.endDrag(false)
      return true
    }
  }

  private fun dp(value: Float) = value * scale

  private enum class Section { BAR, TASK, TIMED }
  private enum class ScrollAxis { DAYS, HOURS, TASKS }
  /**
   * Cached per page: the window used for cell start times, the header label, the day tint and the
   * tint for the bar band.
   */
  private data class Day(val window: CalendarWindow, val label: String, val tint: Int, val barTint: Int)
  private data class Caption(val text: String, val width: Int, val size: Float, val color: Int, val lines: Int, val centered: Boolean)
  /**
   * area is in content coordinates for its section; color is kept as a Compose Color so alpha
   * variants can be derived while drawing.
   */
  private data class Card(val event: CalendarEvent, val area: RectF, val section: Section, val selected: Boolean, val title: String, val color: Color, val style: CalendarGridCardStyle, val foreground: Int)
  private data class Drag(val card: Card, val mode: CalendarGridDrag)
  /**
   * hour is null for the all-day band.
   */
  private data class Slot(val day: Int, val hour: Int?)
  private data class EventKey(val calendar: String, val uid: String, val resource: String, val recurrence: String?, val section: Section)
  private data class NodeKey(val event: EventKey, val resize: CalendarGridDrag?)
  /**
   * A virtual accessibility node; at most one of card, slot and expand identifies its target, and
   * resize marks a grip of card.
   */
  private data class Node(val bounds: Rect, val description: String, val card: Card? = null, val slot: Slot? = null, val expand: Boolean = false, val resize: CalendarGridDrag? = null)

  private companion object {
    /**
     * START comes first, so dragAt picks the start grip where both sensitive areas overlap.
     */
    val GripModes = listOf(CalendarGridDrag.START, CalendarGridDrag.END)
  }
}
