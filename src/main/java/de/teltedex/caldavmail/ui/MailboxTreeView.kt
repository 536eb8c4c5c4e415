/*
 * Builds the Compose UI for browsing, searching, marking and picking mail folders as a collapsible
 * tree. It also filters the folder lists offered as targets for moving or copying mail.
 * rememberMailboxTreePresentation turns a flat folder list into tree rows, using mailboxTree,
 * mailboxTreeRevealIds and visibleMailboxTreeRows, and keeps the expand and collapse state.
 * MailboxTreeList feeds those rows into a lazy list of MailboxTreeEntry rows and scrolls once to
 * the selected folder. MailboxTreePickerDialog wraps the search field and the list in a settings
 * page dialog whose search text it owns.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.MailboxTreeRow
import de.teltedex.caldavmail.domain.mailboxPathLabel
import de.teltedex.caldavmail.domain.mailboxTree
import de.teltedex.caldavmail.domain.mailboxTreeRevealIds
import de.teltedex.caldavmail.domain.sameImapFolderPath
import de.teltedex.caldavmail.domain.visibleMailboxTreeRows

/**
 * Removes the folder with id "morga-local-outbox" and keeps every folder that sameImapFolderPath
 * matches to a source id, but as a copy with selectable = false, so the source stays visible in
 * the tree but cannot be chosen as its own target.
 */
fun mailTransferTargets(folders: List<Mailbox>, sourceIds: Set<String> = emptySet()): List<Mailbox> =
    folders
        .filter { it.id != "morga-local-outbox" }
        .map { folder -> if (sourceIds.any { sameImapFolderPath(it, folder.id) }) folder.copy(selectable = false) else folder }

/**
 * Keeps the order of recentIds, drops repeats and ids that no longer name a selectable target,
 * then keeps at most three; for example, recentIds [a, b, a, x, c, d] with x unknown gives [a, b,
 * c].
 */
fun recentTransferTargets(folders: List<Mailbox>, recentIds: List<String>): List<Mailbox> {
    // associateBy keeps the last folder when two share an id.
    val byId = folders.filter { it.selectable && it.id != "morga-local-outbox" }.associateBy { it.id }
    return recentIds.distinct().mapNotNull(byId::get).take(3)
}

@Composable
fun RecentTransferTargets(folders: List<Mailbox>, onSelect: (Mailbox) -> Unit) {
    // An empty list draws nothing at all, not even the divider below.
    if (folders.isEmpty()) return
    // Capped at 168dp and scrollable, so a long recent list cannot push the rest of the caller's
    // content out of view.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 168.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            tr("mail.recent_folders"),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        folders.forEach { folder ->
            DropdownMenuItem(
                text = { Text(mailboxPathLabel(folder)) },
                onClick = { onSelect(folder) },
                leadingIcon = { MorgaSymbol(MorgaIcon.FOLDER, color = MorgaAppearance.muted, modifier = Modifier.size(18.dp)) },
            )
        }
    }
    // Sits outside the Column, so it separates the recent block from whatever the caller places
    // after it.
    HorizontalDivider()
}

@Composable
fun MailboxTreeSearch(query: String, onQuery: (String) -> Unit) {
    // The query is held by the caller; this field only reports edits through onQuery.
    OutlinedTextField(
        value = query,
        onValueChange = onQuery,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(tr("folder.search")) },
        trailingIcon = query.takeIf(String::isNotEmpty)?.let { {
            // Resolved before the semantics block, so the block only assigns a ready string.
            val label = tr("folder.clear_search")
            IconButton(
                modifier = Modifier.semantics { contentDescription = label },
                onClick = { onQuery("") },
            ) {
                Text("✕")
            }
        } },
        singleLine = true,
    )
}

@Composable
fun rememberMailboxTreePresentation(
    folders: List<Mailbox>,
    revealIds: Set<String> = emptySet(),
    query: String = "",
    key: Any = Unit,
): MailboxTreePresentation {
    val tree = remember(folders) { mailboxTree(folders) }
    val reveal = remember(tree, revealIds) { mailboxTreeRevealIds(tree, revealIds) }
    // Keyed only on key, so changes to reveal after the first composition do not reset what the
    // user expanded; the effect below merges them in instead.
    var expanded by remember(key) { mutableStateOf(reveal) }
    // Folders collapsed during a search are forgotten whenever the query or key changes, so each
    // new search starts fully unfolded.
    var searchCollapsed by remember(query, key) { mutableStateOf<Set<String>>(emptySet()) }
    // Only adds ids and never removes them; for example, expanded {A} with reveal changing to {B}
    // becomes {A, B}.
    LaunchedEffect(reveal) { expanded = expanded + reveal }
    val rows = remember(tree, expanded, query, searchCollapsed) {
        visibleMailboxTreeRows(tree, expanded, query, searchCollapsed)
    }
    // Without a query the toggle expands/collapses; while searching it tracks folders the user collapsed.
    val toggle = { id: String ->
        if (query.isBlank()) expanded = if (id in expanded) expanded - id else expanded + id
        else searchCollapsed = if (id in searchCollapsed) searchCollapsed - id else searchCollapsed + id
    }
    // The toggle captures the query of this composition, and the next composition replaces it.
    return MailboxTreePresentation(rows, toggle)
}

@Composable
fun MailboxTreeEntry(
    entry: MailboxTreeRow,
    onExpand: () -> Unit,
    onSelect: (Mailbox) -> Unit,
    selected: Boolean = false,
    marked: Boolean? = null,
    onMarked: (() -> Unit)? = null,
    dropHighlighted: Boolean = false,
    modifier: Modifier = Modifier,
    inboxCounts: InboxUnreadCounts? = null,
    useInboxLabel: Boolean = true,
) {
    val folder = entry.node.mailbox
    // The mailbox is null for tree nodes that carry no folder, and those nodes count as not
    // selectable.
    val selectable = folder?.selectable == true
    val hasChildren = entry.node.children.isNotEmpty()
    val expandDescription = tr(if (entry.expanded) "folder.collapse" else "folder.expand", "folder" to entry.node.label)
    // Indents by 18dp per tree level, so depth 2 starts at 36dp. A drop highlight takes precedence
    // over the selection colour.
    Row(
        modifier.fillMaxWidth()
            .background(
                when {
                    dropHighlighted -> Color(0xFFFFE2A0)
                    selected -> MorgaAppearance.selected
                    else -> Color.Transparent
                },
            )
            .then(if (platformMailWindowsSupported()) Modifier.activeLeadingEdge(selected) else Modifier)
            .clickable(
                enabled = selectable || hasChildren || (onMarked != null && marked != false),
                onClick = {
                    if (onMarked != null && (selectable || marked != false)) onMarked()
                    else if (selectable) onSelect(requireNotNull(folder))
                    else if (hasChildren) onExpand()
                },
            )
            .semantics { if (selectable) this.selected = selected }
            .padding(start = (entry.depth * 18).dp, end = 6.dp)
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 32dp spacer keeps childless rows aligned with rows that have an expander.
        if (hasChildren) {
            IconButton(
                onClick = onExpand,
                modifier = Modifier.width(32.dp).semantics { contentDescription = expandDescription },
            ) {
                Text(if (entry.expanded) "▾" else "▸", color = MaterialTheme.colorScheme.onSurface)
            }
        } else {
            Spacer(Modifier.width(32.dp))
        }
        // Shown only in marking mode, which is signalled by a non-null marked value. It stays
        // enabled while checked, so a folder that cannot be selected can still be unmarked.
        if (marked != null && folder != null) {
            Checkbox(
                checked = marked,
                onCheckedChange = onMarked?.let { { _ -> it() } },
                modifier = Modifier.size(32.dp),
                enabled = selectable || marked,
            )
            Spacer(Modifier.width(6.dp))
        }
        MorgaSymbol(MorgaIcon.FOLDER, color = if (selected) MorgaAppearance.blue else MorgaAppearance.muted, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        // Falls back to the folder's own unread count when no inbox counts are passed in.
        if (useInboxLabel && folder?.role == MailboxRole.INBOX) {
            InboxUnreadLabel(tr("folder.inbox"), inboxCounts ?: InboxUnreadCounts(folder.unreadCount), Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                maxLines = 2)
        } else {
            Text(
                entry.node.label,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f),
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A zero or negative unread count shows no badge.
            if (folder != null && folder.unreadCount > 0) {
                Text(folder.unreadCount.toString(), Modifier.padding(start = 6.dp))
            }
        }
    }
}

@Composable
fun MailboxTreeList(
    folders: List<Mailbox>,
    query: String,
    revealIds: Set<String>,
    selectedId: String? = null,
    markedIds: Set<String>? = null,
    onMarked: ((String) -> Unit)? = null,
    onSelect: (Mailbox) -> Unit,
    modifier: Modifier = Modifier,
    inboxCounts: InboxUnreadCounts? = null,
    useInboxLabel: Boolean = true,
) {
    val presentation = rememberMailboxTreePresentation(folders, revealIds, query)
    val scroll = rememberLazyListState()
    // The index is -1 while searching or when nothing is selected, and also when the selected
    // folder is not among the visible rows.
    val selectedIndex =
        if (selectedId == null || query.isNotBlank()) -1
        else presentation.rows.indexOfFirst { it.node.mailbox?.id == selectedId }
    // Resets whenever the selection or the query changes, so each new selection or search gets one
    // scroll.
    var positionedSelection by remember(selectedId, query) { mutableStateOf(false) }
    // Scroll to the selection once; wait while the selected folder is not yet among the rows.
    LaunchedEffect(selectedId, query, selectedIndex) {
        // Without a selection, or during a search, the index -1 is coerced to 0, so the list jumps
        // to the top. Afterwards the flag blocks further scrolls, so the user's own scrolling is
        // not overridden.
        if (!positionedSelection && (selectedIndex >= 0 || selectedId == null || query.isNotBlank())) {
            scroll.requestScrollToItem(selectedIndex.coerceAtLeast(0))
            positionedSelection = true
        }
    }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        LazyColumn(Modifier.fillMaxWidth().padding(end = 12.dp), state = scroll) {
            // "No search results" appears only when a search runs over a non-empty folder list. An
            // empty folder list always shows "none available".
            if (presentation.rows.isEmpty()) {
                item {
                    Text(
                        tr(if (query.isNotBlank() && folders.isNotEmpty()) "folder.no_search_results" else "folder.none_available"),
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
            // Keys rows by node id, so rows keep their identity and state while the expanded set
            // changes.
            items(presentation.rows, key = { it.node.id }) { row ->
                val mailbox = row.node.mailbox
                MailboxTreeEntry(
                    entry = row,
                    onExpand = { presentation.toggle(row.node.id) },
                    onSelect = onSelect,
                    selected = mailbox != null && mailbox.id == selectedId,
                    marked = mailbox?.let { markedIds?.contains(it.id) },
                    onMarked = if (mailbox != null && onMarked != null) { { onMarked(mailbox.id) } } else null,
                    inboxCounts = inboxCounts,
                    useInboxLabel = useInboxLabel,
                )
            }
        }
        // Overlays the right edge; the 12dp end padding on the list leaves room for it.
        FolderScrollbar(scroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

@Composable
fun MailboxTreePickerDialog(
    title: String,
    folders: List<Mailbox>,
    onDismiss: () -> Unit,
    onSelect: (Mailbox) -> Unit,
    selectedId: String? = null,
    revealIds: Set<String> = emptySet(),
    inboxCounts: InboxUnreadCounts? = null,
    useInboxLabel: Boolean = true,
    header: @Composable () -> Unit = {},
) {
    // Remembered without a key, so the search text lasts as long as this dialog stays in the
    // composition.
    var query by remember { mutableStateOf("") }
    SettingsPageDialog(
        onDismiss,
        { Text(title) },
        {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                header()
                MailboxTreeSearch(query = query, onQuery = { query = it })
                // Adds the selected id to revealIds, so the folders above the current selection
                // start expanded. A pick is passed straight to onSelect, which decides whether the
                // dialog closes.
                MailboxTreeList(
                    folders = folders,
                    query = query,
                    revealIds = revealIds + setOfNotNull(selectedId),
                    selectedId = selectedId,
                    onSelect = onSelect,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
                    inboxCounts = inboxCounts,
                    useInboxLabel = useInboxLabel,
                )
            }
        },
        {
            // Cancelling only calls onDismiss and selects nothing.
            TextButton(
                onDismiss,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
            ) { Text(tr("common.cancel")) }
        },
        pageTitle = title,
    )
}
