/*
 * Renders the desktop section header and the mail toolbar, and converts attachment sizes between
 * typed megabyte text and byte counts. DesktopBrandHeader shows a section title with an optional
 * close button. DesktopMailToolbar keeps only transient menu state (open flags and the raw
 * attachment text) and sends every real change, such as filters, sort, columns, query and refresh,
 * to the caller through callbacks. The attachment field is prefilled by formatAttachmentMb and
 * read back by parseAttachmentMinimumMb; both use decimal megabytes and accept the German comma,
 * so the text round-trips.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.MorgaLanguage

/**
 * Decimal megabyte, not 1_048_576; the parser and both formatters share it so typed text, stored
 * bytes and size labels agree.
 */
private const val BytesPerMegabyte = 1_000_000L

@Composable
fun DesktopBrandHeader(
    section: AppSection,
    onCloseSettings: (() -> Unit)? = null,
) {
    Surface(color = MorgaAppearance.headerBlue, contentColor = Color.White) {
        // The settings variant uses a fixed 40.dp bar, and the close button is sized to the same
        // height so it stays square in either bar height.
        val headerHeight = if (onCloseSettings == null) DesktopChrome.HeaderHeight else 40.dp
        Row(
            Modifier
                .fillMaxWidth()
                .height(headerHeight)
                .padding(start = DesktopChrome.BarThickness + 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            val title = if (section == AppSection.MAIL) tr("nav.mail") else sectionTitle(section)
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            onCloseSettings?.let { SettingsCloseButton(it, Modifier.size(headerHeight)) }
        }
    }
}

/**
 * Draws a 40.dp square button whose label is both the tooltip and the accessibility description;
 * active switches the fill colour, edge marker and selected semantics, and disabled only dims the
 * icon while Surface blocks clicks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DesktopToolButton(
    label: String,
    icon: MorgaIcon,
    active: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState(),
    ) {
        Surface(
            onClick = onClick,
            modifier = Modifier
                .size(40.dp)
                .activeLeadingEdge(active)
                .semantics { contentDescription = label; selected = active },
            enabled = enabled,
            shape = RoundedCornerShape(10.dp),
            color = if (active) MorgaAppearance.selected else MorgaAppearance.paper,
            border = BorderStroke(1.dp, MorgaAppearance.line),
        ) {
            Box(contentAlignment = Alignment.Center) {
                // A disabled button draws its icon in the muted colour at 45% alpha instead of
                // blue.
                MorgaSymbol(icon, if (enabled) MorgaAppearance.blue else MorgaAppearance.muted.copy(alpha = 0.45f), Modifier.size(22.dp))
            }
        }
    }
}

@Composable
fun DesktopMailToolbar(
    outbox: Boolean,
    unreadOnly: Boolean,
    searchOpen: Boolean,
    query: String,
    onUnread: () -> Unit,
    onSearch: () -> Unit,
    onQuery: (String) -> Unit,
    onSearchFocus: (Boolean) -> Unit,
    minAttachmentBytes: Long,
    onMinAttachmentBytes: (Long) -> Unit,
    tableView: Boolean,
    onTableViewChange: (Boolean) -> Unit,
    onFilterInputFocus: (Boolean) -> Unit,
    tableLayout: DesktopMailTableLayout,
    showRecipients: Boolean,
    onToggleColumn: (DesktopMailColumn) -> Unit,
    onResetColumnWidths: () -> Unit,
    sort: DesktopMailSort,
    onSort: (DesktopMailColumn) -> Unit,
    refreshing: Boolean,
    onRefreshFolder: (() -> Unit)?,
    attachmentsOnly: Boolean = false,
    onAttachments: () -> Unit = {},
    onAccountSearch: (() -> Unit)? = null,
) {
    // Menu flags live only while the toolbar is composed; attachmentInput holds unparsed text and
    // is reseeded from minAttachmentBytes each time the filter button opens the menu.
    var filterMenu by remember { mutableStateOf(false) }
    var columnsExpanded by remember { mutableStateOf(false) }
    var sortExpanded by remember { mutableStateOf(false) }
    var attachmentInput by remember { mutableStateOf("") }
    val i18n = LocalMorgaI18n.current
    val focusRequester = remember { FocusRequester() }
    val closeSearch = tr("mail.close_search")
    // Collapses both disclosure sections so the next opening starts collapsed, and reports the
    // filter input as unfocused because the text field leaves with the menu without necessarily
    // sending a focus change.
    fun closeFilterMenu() {
        filterMenu = false
        columnsExpanded = false
        sortExpanded = false
        onFilterInputFocus(false)
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The filter button counts as active when any of the three filters is set; a zero byte
            // minimum means no size filter.
            val filtered = unreadOnly || attachmentsOnly || minAttachmentBytes > 0
            Box {
                val filterLabel = tr(if (filtered) "menu.filter_active" else "menu.filter")
                DesktopToolButton(filterLabel, MorgaIcon.FILTER, active = filtered, enabled = !outbox) {
                    // Zero gives an empty field; otherwise the current minimum is shown in
                    // megabytes, e.g. 2_500_000 bytes in German becomes "2,5".
                    attachmentInput = if (minAttachmentBytes == 0L) "" else formatAttachmentMb(minAttachmentBytes, i18n.language)
                    filterMenu = true
                }
                DropdownMenu(filterMenu, onDismissRequest = { closeFilterMenu() }) {
                    // Each filter item closes the menu before toggling its filter through the
                    // caller.
                    MailMessageFilterMenuItems(unreadOnly, attachmentsOnly, { closeFilterMenu(); onUnread() }, { closeFilterMenu(); onAttachments() })
                    DropdownMenuItem(
                        text = { Text(tr("mail.table_view")) },
                        onClick = { onTableViewChange(!tableView); closeFilterMenu() },
                        trailingIcon = { Switch(tableView, onCheckedChange = null) },
                    )
                    val activeSort = sort
                    val sortColumnLabel = tr(activeSort.column.displayLabel(showRecipients))
                    val sortLabel = tr("mail.sort_by", "column" to sortColumnLabel)
                    // Sort and column sections exclude each other: opening one collapses the
                    // other, while closing leaves the other untouched.
                    FilterDisclosureMenuItem(sortLabel, sortExpanded, {
                        sortExpanded = !sortExpanded
                        if (sortExpanded) columnsExpanded = false
                    })
                    // Every column is offered for sorting; a click only calls onSort, so the menu
                    // stays open, and the active column shows its direction label.
                    if (sortExpanded) DesktopMailColumn.entries.forEach { column ->
                        DropdownMenuItem(
                            text = { Text(tr(column.displayLabel(showRecipients))) },
                            onClick = { onSort(column) },
                            trailingIcon = {
                                if (activeSort.column == column) {
                                    Text(tr(if (activeSort.descending) "mail.sort_descending" else "mail.sort_ascending"))
                                }
                            },
                        )
                    }
                    // Column visibility and width reset are offered only in table view.
                    if (tableView) {
                        FilterDisclosureMenuItem(tr("mail.table_columns"), columnsExpanded, {
                            columnsExpanded = !columnsExpanded
                            if (columnsExpanded) sortExpanded = false
                        })
                        if (columnsExpanded) {
                            tableLayout.order.forEach { column ->
                                val visible = column !in tableLayout.hidden
                                // The last visible column cannot be hidden: with exactly one
                                // visible column its item is disabled, while hidden columns stay
                                // enabled so they can be shown again.
                                DropdownMenuItem(
                                    text = { Text(tr(column.displayLabel(showRecipients))) },
                                    onClick = { onToggleColumn(column) },
                                    leadingIcon = { Checkbox(visible, onCheckedChange = null) },
                                    enabled = !visible || tableLayout.visible.size > 1,
                                )
                            }
                            // Reset is only enabled when custom widths are stored.
                            DropdownMenuItem(
                                text = { Text(tr("mail.reset_column_widths")) },
                                onClick = onResetColumnWidths,
                                enabled = tableLayout.widths.isNotEmpty(),
                            )
                        }
                    }
                    HorizontalDivider()
                    // Reparsed on every recomposition from the current text; null marks invalid
                    // input, which shows the error text and disables OK.
                    val parsedMinimum = parseAttachmentMinimumMb(attachmentInput)
                    // Invalid input does nothing, so the menu stays open with its error shown.
                    val applyAttachmentFilter = {
                        if (parsedMinimum != null) {
                            onMinAttachmentBytes(parsedMinimum)
                            closeFilterMenu()
                        }
                    }
                    Column(
                        Modifier.width(240.dp).padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        OutlinedTextField(
                            attachmentInput,
                            { attachmentInput = it },
                            Modifier.fillMaxWidth().onFocusChanged { onFilterInputFocus(it.isFocused) }.onPreviewKeyEvent { event ->
                                // Enter applies the attachment filter.
                                if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                                    // Enter key-down is consumed even when the input is invalid,
                                    // so the field never sees it; key-up and other keys pass
                                    // through.
                                    applyAttachmentFilter()
                                    true
                                } else {
                                    false
                                }
                            },
                            label = { Text(tr("mail.attachment_minimum")) },
                            isError = parsedMinimum == null,
                            supportingText = { Text(tr(if (parsedMinimum == null) "mail.attachment_minimum_invalid" else "mail.attachment_minimum_hint")) },
                            singleLine = true,
                        )
                        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            // Remove appears only while a minimum is active and resets it to zero
                            // bytes.
                            if (minAttachmentBytes > 0) TextButton({
                                onMinAttachmentBytes(0)
                                closeFilterMenu()
                            }) { Text(tr("mail.remove_filter")) }
                            TextButton(applyAttachmentFilter, enabled = parsedMinimum != null) { Text(tr("common.ok")) }
                        }
                    }
                }
            }
            // onSearch toggles search; the field's close icon calls the same callback.
            val search = tr(if (searchOpen) "mail.close_search" else "menu.search")
            DesktopToolButton(search, MorgaIcon.SEARCH, active = searchOpen, onClick = onSearch)
            // The refresh button appears only when the caller supplies a handler and is disabled
            // while a refresh is running.
            if (onRefreshFolder != null) {
                val refresh = tr(if (refreshing) "mail.refreshing" else "mail.refresh_folder")
                DesktopToolButton(refresh, MorgaIcon.REFRESH, enabled = !refreshing, onClick = onRefreshFolder)
            }
        }
        if (searchOpen) {
            // The query is capped at 120 characters before it reaches the caller.
            OutlinedTextField(
                query,
                { onQuery(it.take(120)) },
                Modifier.fillMaxWidth().focusRequester(focusRequester).onFocusChanged { onSearchFocus(it.isFocused) },
                label = { Text(tr("menu.search")) },
                leadingIcon = { MorgaSymbol(MorgaIcon.SEARCH, MorgaAppearance.muted, Modifier.size(18.dp)) },
                trailingIcon = {
                    IconButton(onSearch, modifier = Modifier.semantics { contentDescription = closeSearch }) { MorgaGlyph("\u00D7") }
                },
                shape = RoundedCornerShape(10.dp),
                singleLine = true,
            )
            // Keyed on Unit, this runs each time the search field enters composition, so opening
            // search focuses the field once.
            LaunchedEffect(Unit) { focusRequester.requestFocus() }
            // The search-all-folders button appears only when the caller supplies a handler.
            onAccountSearch?.let {
                TextButton(it) { Text(tr("mail.show_all_folders_results")) }
            }
        }
    }
}

// Parses megabytes with up to six decimals into bytes; blank input means no minimum, invalid input gives null.
fun parseAttachmentMinimumMb(input: String): Long? {
    val normalized = input.trim()
    // Blank input is valid and means no minimum, returned as zero bytes.
    if (normalized.isEmpty()) return 0L
    // Caps length before splitting and converting.
    if (normalized.length > 24) return null
    // The limit of 3 lets a second separator produce a third part, which is rejected: "1.2.3"
    // gives three parts.
    val parts = normalized.split('.', ',', limit = 3)
    // Rejects a lone separator ("." gives two empty parts) and any non-digit, including signs and
    // inner spaces.
    if (parts.size > 2 || parts.all { it.isEmpty() } || parts.any { part -> part.any { it !in '0'..'9' } }) return null
    // A missing whole part counts as zero, so ".5" is half a megabyte; toLongOrNull fails on a
    // whole part too long for Long.
    val whole = parts.first().ifEmpty { "0" }.toLongOrNull() ?: return null
    val fraction = parts.getOrElse(1) { "" }
    if (fraction.length > 6) return null
    // Six fraction digits are exactly bytes: "1,5" gives whole 1 and fraction "500000", so
    // 1_000_000 + 500_000 = 1_500_000.
    val bytes = fraction.padEnd(6, '0').toLong()
    // Rejects any whole part whose product plus the fraction bytes would exceed Long.MAX_VALUE.
    if (whole > (Long.MAX_VALUE - bytes) / BytesPerMegabyte) return null
    return whole * BytesPerMegabyte + bytes
}

/**
 * Six digits of precision keep every byte, so the text parses back to the same count.
 */
fun formatAttachmentMb(bytes: Long, language: MorgaLanguage): String =
    formatAttachmentUnits(bytes, BytesPerMegabyte, 6, language)

/**
 * Negative sizes show the unknown text; below 1_000 bytes are plain, below a megabyte use KB with
 * up to three decimals, e.g. 1_234 gives "1.234 KB" in English, and larger values use MB.
 */
fun attachmentSizeLabel(size: Int, i18n: MorgaI18n): String = when {
    size < 0 -> i18n.text("mail.size_unknown")
    size < 1_000 -> "$size B"
    size < BytesPerMegabyte -> "${formatAttachmentUnits(size.toLong(), 1_000, 3, i18n.language)} KB"
    else -> "${formatAttachmentMb(size.toLong(), i18n.language)} MB"
}

/**
 * Splits bytes into a whole unit count and a remainder, pads the remainder to precision digits and
 * trims trailing zeros: 1_050_000 with unit 1_000_000 and precision 6 gives 1 and "050000",
 * trimmed to "05", so "1.05".
 */
private fun formatAttachmentUnits(bytes: Long, unit: Long, precision: Int, language: MorgaLanguage): String {
    val whole = bytes / unit
    val fraction = (bytes % unit).toString().padStart(precision, '0').trimEnd('0')
    // German uses a decimal comma; every other language uses a dot.
    val separator = if (language == MorgaLanguage.GERMAN) ',' else '.'
    return if (fraction.isEmpty()) whole.toString() else "$whole$separator$fraction"
}
