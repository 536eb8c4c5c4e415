/*
 * Renders a desktop-style mail list as a table made of a scrolling viewport, a header row and one
 * row per mail. The viewport measures column widths from a layout and hands one widths map to its
 * content, so a header and rows drawn inside it can share the same widths. The map's iteration
 * order is the on-screen column order. The header sorts on click, reorders columns by dragging
 * their labels, and resizes them by dragging a handle. While a handle is dragged, the header
 * reports preview widths, and the viewport re-measures from a resized layout until the preview is
 * cleared. Committed sorts, moves and resizes leave only through callbacks.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Lower bound in dp for a width produced by the resize handle; every drag step is clamped into
 * this range before it is previewed or committed.
 */
private const val MinimumColumnWidth = 72

private const val MaximumColumnWidth = 1_200

/**
 * Picks the column a dragged header lands on after moving distance dp, where positive means right.
 * Walking outward from the dragged column, a neighbour becomes the target once the drag reaches
 * that neighbour's centre. Example: widths A=100, B=200, C=100, with A dragged right by 230. B
 * needs 50+100=150, so the target becomes B and traversed becomes 250. C needs 250+50=300 > 230,
 * so the walk stops and the result is B.
 */
internal fun desktopMailColumnDropTarget(
    widths: Map<DesktopMailColumn, Int>,
    dragged: DesktopMailColumn,
    distance: Float,
): DesktopMailColumn {
    val columns = widths.keys.toList()
    val start = columns.indexOf(dragged)
    // A column missing from the map, or no movement, returns the dragged column itself, so the
    // caller gets the same column as source and target.
    if (start < 0 || distance == 0f) return dragged

    val candidates = if (distance > 0f) {
        columns.drop(start + 1)
    } else {
        // Leftward candidates are reversed so the walk always starts at the nearest neighbour.
        columns.take(start).asReversed()
    }
    var target = dragged
    // traversed is the distance from the dragged column's centre to the far edge of the last
    // column passed; it starts at the dragged column's own half-width.
    var traversed = widths.getValue(dragged) / 2f
    for (candidate in candidates) {
        val later = widths.getValue(candidate) / 2f
        if (abs(distance) < traversed + later) break
        target = candidate
        traversed += later * 2f
    }
    return target
}

/**
 * Only the correspondent column changes with showRecipients; the result is a translation key that
 * the header passes through tr.
 */
internal fun DesktopMailColumn.displayLabel(showRecipients: Boolean): String =
    if (this == DesktopMailColumn.CORRESPONDENT && showRecipients) "mail.table_recipients" else label

/**
 * Single-line cell text that shows [fullLabel] in a tooltip when the text is
 * truncated or differs from the full label.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DesktopMailCellText(
    text: String,
    modifier: Modifier,
    color: Color,
    weight: FontWeight,
    style: androidx.compose.ui.text.TextStyle,
    fullLabel: String = text,
) {
    // Keyed on text, so the flag resets when the text changes; each layout then sets it from
    // hasVisualOverflow.
    var isTruncated by remember(text) { mutableStateOf(false) }
    // The tooltip takes input only when the text is clipped or fullLabel differs, so a fully
    // visible cell with an identical label never shows one.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(fullLabel) } },
        state = rememberTooltipState(),
        modifier = modifier,
        enableUserInput = isTruncated || fullLabel != text,
    ) {
        Text(
            text,
            color = color,
            fontWeight = weight,
            style = style,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { isTruncated = it.hasVisualOverflow },
        )
    }
}

/**
 * Widths are measured against the available width minus an 8 dp scrollbar allowance. When they sum
 * past the viewport, the content column grows to the table width and scrolls horizontally;
 * otherwise it simply fills the viewport.
 */
@Composable
fun DesktopMailTableViewport(
    layout: DesktopMailTableLayout,
    content: @Composable (
        widths: Map<DesktopMailColumn, Int>,
        onResizePreview: (DesktopMailColumn, Int?) -> Unit,
    ) -> Unit,
) {
    val horizontalScroll = rememberScrollState()
    // Column and tentative width of an in-progress resize; null shows the layout unchanged.
    var resizePreview: Pair<DesktopMailColumn, Int>? by remember { mutableStateOf(null) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val scrollbarWidth = 8
        // If layout.resize returns null for the preview width, the unmodified layout is shown
        // instead.
        val displayedLayout = resizePreview
            ?.let { (column, width) -> layout.resize(column, width) ?: layout }
            ?: layout
        // Example: a 1000 dp viewport measures with 992. If the widths sum to 1100, tableWidth is
        // 1108 dp, overflows is true and the inner column becomes 1108 dp wide.
        val widths = displayedLayout.measuredWidths(maxWidth.value - scrollbarWidth)
        val tableWidth = (widths.values.sum() + scrollbarWidth).dp
        val width = maxOf(maxWidth, tableWidth)
        val overflows = tableWidth > maxWidth

        Column(Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .horizontalScroll(horizontalScroll),
            ) {
                Column(Modifier.width(width).fillMaxHeight()) {
                    // The callback stores a preview for a non-null width and clears it for null,
                    // which ends the preview.
                    content(widths) { column, preview ->
                        resizePreview = preview?.let { column to it }
                    }
                }
            }
            // The scrollbar is drawn only when the table is wider than the viewport.
            if (overflows) DesktopMailTableScrollbar(horizontalScroll, Modifier.fillMaxWidth().height(10.dp))
        }
    }
}

/**
 * Each column cell has a label area that sorts on click and reorders on horizontal drag, plus a 9
 * dp handle on its right that resizes.
 */
@Composable
fun DesktopMailTableHeader(
    sort: DesktopMailSort,
    showRecipients: Boolean,
    widths: Map<DesktopMailColumn, Int>,
    onSort: (DesktopMailColumn) -> Unit,
    onMove: (DesktopMailColumn, DesktopMailColumn) -> Unit,
    onResizePreview: (DesktopMailColumn, Int?) -> Unit,
    onResize: (DesktopMailColumn, Int) -> Unit,
) {
    // The pointerInput blocks are keyed only on column and density and keep running across
    // recompositions. These wrappers let them read the newest callbacks and widths rather than the
    // values from when the block started.
    val currentOnResize by rememberUpdatedState(onResize)
    val currentOnResizePreview by rememberUpdatedState(onResizePreview)
    val currentOnMove by rememberUpdatedState(onMove)
    val currentWidths by rememberUpdatedState(widths)
    val density = LocalDensity.current
    // Shared by all header cells, so the column currently targeted by a drag is highlighted with
    // the line colour.
    var dropTarget: DesktopMailColumn? by remember { mutableStateOf(null) }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            .background(MorgaAppearance.selected)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        widths.forEach { (column, width) ->
            val selected = column == sort.column
            val columnLabel = tr(column.displayLabel(showRecipients))
            Row(
                Modifier
                    .width(width.dp)
                    .background(if (dropTarget == column) MorgaAppearance.line else Color.Transparent),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    Modifier
                        .weight(1f)
                        .pointerInput(column, density) {
                            // distance accumulates in dp from drag start. Each drag step
                            // recomputes the target from the total, not the step.
                            var distance = 0f
                            var dragging = false
                            try {
                                // On drag end, the current target is passed to onMove after the
                                // dragged column; it can be the dragged column itself if no
                                // neighbour's centre was reached. Cancel only clears the
                                // highlight.
                                detectHorizontalDragGestures(
                                    onDragStart = {
                                        distance = 0f
                                        dragging = true
                                        dropTarget = column
                                    },
                                    onDragEnd = {
                                        val target = dropTarget
                                        target?.let { currentOnMove(column, it) }
                                        dropTarget = null
                                        dragging = false
                                    },
                                    onDragCancel = {
                                        dragging = false
                                        dropTarget = null
                                    },
                                    onHorizontalDrag = { _, delta ->
                                        distance += with(density) { delta.toDp().value }
                                        dropTarget = desktopMailColumnDropTarget(
                                            widths = currentWidths,
                                            dragged = column,
                                            distance = distance,
                                        )
                                    },
                                )
                            } finally {
                                // If the gesture coroutine ends mid-drag, for example when
                                // pointerInput restarts because column or density changed, the
                                // highlight is cleared so it does not stay on screen.
                                if (dragging) dropTarget = null
                            }
                        }
                        .clickable { onSort(column) }
                        .semantics { this.selected = selected }
                        .padding(start = 4.dp, top = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        columnLabel,
                        Modifier.weight(1f),
                        color = MorgaAppearance.blue,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // The arrow appears only on the sorted column and shows its direction.
                    if (selected) {
                        Text(if (sort.descending) " ↓" else " ↑", color = MorgaAppearance.blue)
                    }
                }
                val resizeDescription = tr("mail.table_resize_column")
                Box(
                    Modifier
                        .width(9.dp)
                        .height(34.dp)
                        .desktopMailResizeCursor()
                        .semantics { contentDescription = resizeDescription }
                        .pointerInput(column, density) {
                            // startWidth holds the raw, unclamped width in dp; previewWidth is
                            // that value rounded and clamped to 72..1200. Example: start at 100
                            // and drag -50, giving raw 50 and preview 72. Then drag +30, giving
                            // raw 80 and preview 80.
                            var dragging = false
                            var startWidth = 0f
                            var previewWidth = 0
                            try {
                                // On end, the last clamped preview is committed through onResize
                                // before the preview is cleared. Cancel clears the preview without
                                // committing.
                                detectHorizontalDragGestures(
                                    onDragStart = {
                                        dragging = true
                                        previewWidth = currentWidths.getValue(column)
                                        startWidth = previewWidth.toFloat()
                                    },
                                    onDragEnd = {
                                        dragging = false
                                        currentOnResize(column, previewWidth)
                                        currentOnResizePreview(column, null)
                                    },
                                    onDragCancel = {
                                        dragging = false
                                        currentOnResizePreview(column, null)
                                    },
                                    onHorizontalDrag = { _, delta ->
                                        startWidth += with(density) { delta.toDp().value }
                                        previewWidth = startWidth.roundToInt().coerceIn(MinimumColumnWidth, MaximumColumnWidth)
                                        currentOnResizePreview(column, previewWidth)
                                    },
                                )
                            } finally {
                                // Clears a preview left open when the gesture coroutine ends
                                // mid-drag, so the viewport falls back to the committed layout.
                                if (dragging) currentOnResizePreview(column, null)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // A 1 dp visible divider centred in the wider 9 dp grab area.
                    Box(Modifier.width(1.dp).height(20.dp).background(MorgaAppearance.line))
                }
            }
        }
    }
    HorizontalDivider(color = MorgaAppearance.line)
}

@Composable
fun DesktopMailTableRow(
    mail: PreviewMail,
    checked: Boolean,
    contextSelected: Boolean,
    widths: Map<DesktopMailColumn, Int>,
    mouseModifier: Modifier,
    onClick: () -> Unit,
    onDoubleClick: (() -> Unit)?,
) {
    val language = LocalMorgaI18n.current.language
    // Checked or context-selected rows get a fixed highlight colour that overrides the unread and
    // read backgrounds.
    val background = when {
        checked || contextSelected -> Color(0xFFFFE2A0)
        mail.unread -> MorgaAppearance.paper
        else -> MorgaAppearance.selected
    }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 38.dp)
            .background(background)
            .then(mouseModifier)
            .combinedClickable(onClick = onClick, onDoubleClick = onDoubleClick)
            .semantics { selected = checked }
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cells follow the same widths map as the header, so columns stay aligned with their
        // headings.
        widths.forEach { (column, width) ->
            val rawText = when (column) {
                DesktopMailColumn.CORRESPONDENT -> mail.listCorrespondents
                DesktopMailColumn.SUBJECT -> mail.subject
                DesktopMailColumn.FOLDER -> mail.folderLabel.ifBlank { "—" }
                // A null attachmentBytes shows "?". Zero shows "0 MB" when the mail has an
                // attachment and a dash when it does not. Any other value is formatted as
                // megabytes for the current language.
                DesktopMailColumn.ATTACHMENTS -> mail.attachmentBytes?.let { bytes ->
                    if (bytes == 0L && mail.attachment) {
                        "0 MB"
                    } else if (bytes == 0L) {
                        "—"
                    } else {
                        "${formatAttachmentMb(bytes, language)} MB"
                    }
                } ?: "?"
                DesktopMailColumn.DATE -> mail.time
            }
            // For an unknown size, the tooltip and the accessible description use a translated
            // phrase instead of "?". Because fullLabel then differs from the text, the tooltip is
            // enabled even though "?" is never truncated.
            val unknownAttachmentSize =
                column == DesktopMailColumn.ATTACHMENTS && mail.attachmentBytes == null
            val description = if (unknownAttachmentSize) tr("mail.size_unknown") else rawText
            var cellModifier = Modifier.width(width.dp).padding(horizontal = 4.dp)
            // The explicit content description is set only for the unknown-size cell; other cells
            // keep their plain text.
            if (unknownAttachmentSize) cellModifier = cellModifier.semantics { contentDescription = description }
            DesktopMailCellText(
                text = rawText,
                modifier = cellModifier,
                fullLabel = description,
                color = MorgaAppearance.ink,
                weight = if (mail.unread) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    HorizontalDivider(color = MorgaAppearance.line)
}
