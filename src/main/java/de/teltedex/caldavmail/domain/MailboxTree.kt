package de.teltedex.caldavmail.domain

fun additionalCalendarMailFolderIds(
    ids: List<String>,
    inboxId: String,
): List<String> =
    ids
        .filter { it.isNotBlank() }
        .filter { it != "morga-local-outbox" }
        // IMAP path is case-insensitive for the INBOX namespace root; skip INBOX variants here.
        .filter { !sameImapFolderPath(it, inboxId) }
        .distinctBy { if (it.equals("INBOX", ignoreCase = true)) "INBOX" else it }

fun mailboxTree(folders: List<Mailbox>): List<MailboxTreeNode> {
    class Builder(
        val id: String,
        var label: String,
        var mailbox: Mailbox? = null,
    ) {
        val children = linkedSetOf<String>()
    }

    val nodes = linkedMapOf<String, Builder>()
    val roots = linkedSetOf<String>()

    folders.forEach { folder ->
        if (folder.id.isBlank()) return@forEach
        val delimiter = folder.hierarchyDelimiter
        // A non-selectable folder listed with a trailing delimiter ("All Mail/")
        // shares its tree node with the same path without the delimiter.
        val normalizedId = if (!folder.selectable && delimiter.isNotEmpty()) {
            folder.id.removeSuffix(delimiter)
        } else {
            folder.id
        }
        val parts = if (delimiter.isEmpty()) listOf(normalizedId) else normalizedId.split(delimiter)
        var parentId: String? = null
        parts.forEachIndexed { index, part ->
            val id = if (delimiter.isEmpty()) {
                normalizedId
            } else {
                parts.take(index + 1).joinToString(delimiter)
            }
            if (id.isEmpty()) return@forEachIndexed
            // IMAP INBOX is case-insensitive; treat "Inbox" and "INBOX" as one tree node.
            val treeId = if (id.equals("INBOX", ignoreCase = true)) "INBOX" else id
            val node = nodes.getOrPut(treeId) { Builder(treeId, part.ifBlank { id }) }
            val parent = parentId
            if (parent == null) {
                roots += treeId
            } else {
                nodes.getValue(parent).children += treeId
            }
            if (index == parts.lastIndex &&
                (node.mailbox?.selectable != true || folder.selectable)
            ) {
                node.mailbox = folder
                // Prefer the display name when it differs from the id;
                // the raw id is only a technical hierarchy path for subfolders.
                val listName = folder.displayName.takeIf { it.isNotBlank() && it != folder.id }
                node.label = listName ?: part.ifBlank { folder.id }
            }
            parentId = treeId
        }
    }

    fun freeze(ids: Set<String>, isRoot: Boolean): List<MailboxTreeNode> {
        return ids.map { nodes.getValue(it) }
            .sortedWith(
                compareBy<Builder> { if (isRoot) it.mailbox?.role?.ordinal ?: MailboxRole.CUSTOM.ordinal else 0 }
                    .thenBy { it.label.lowercase() }
                    .thenBy { it.id },
            )
            .map { node ->
                MailboxTreeNode(
                    id = node.id,
                    label = node.label,
                    mailbox = node.mailbox,
                    children = freeze(node.children, false),
                )
            }
    }

    return freeze(roots, true)
}

/** Ids of parent nodes that are, or contain, a node whose mailbox id or id is in [mailboxIds]. */
fun mailboxTreeRevealIds(tree: List<MailboxTreeNode>, mailboxIds: Set<String>): Set<String> {
    val revealed = linkedSetOf<String>()
    fun visit(node: MailboxTreeNode): Boolean {
        val descendantRevealed = node.children.map(::visit).any { it }
        val selfHost = node.mailbox?.id in mailboxIds || node.id in mailboxIds
        val reveal = descendantRevealed || selfHost
        if (reveal && node.children.isNotEmpty()) {
            revealed += node.id
        }
        return reveal
    }
    tree.forEach(::visit)
    return revealed
}

/**
 * Filters the tree by [query] and returns the visible rows.
 * Without a query only [expanded] nodes are open; with one, every branch is open
 * unless it is listed in [searchCollapsed].
 */
fun visibleMailboxTreeRows(
    tree: List<MailboxTreeNode>,
    expanded: Set<String>,
    query: String = "",
    searchCollapsed: Set<String> = emptySet(),
): List<MailboxTreeRow> {
    val rawQuery = query.trim()
    val isSearch = rawQuery.isNotEmpty()
    val needle = rawQuery.split(*charArrayOf()).joinToString("") { it.trim() }

    fun filterNode(node: MailboxTreeNode, parentPath: String): MailboxTreeNode? {
        val path = buildString {
            if (parentPath.isNotEmpty()) {
                append(parentPath)
            }
            append(node.label)
        }
        if (!isSearch) return node
        if (node.id.contains(rawQuery, ignoreCase = true)) return node
        if (node.mailbox?.id.orEmpty().contains(rawQuery, ignoreCase = true)) return node
        if (path.contains(needle, ignoreCase = true)) return node
        if ('›' in rawQuery &&
            node.mailbox?.let { mailboxPathLabel(it).contains(needle, ignoreCase = true) } == true
        ) {
            return node
        }

        val children = node.children.mapNotNull { filterNode(it, path) }
        return if (children.isNotEmpty()) node.copy(children = children) else null
    }

    val roots = tree.mapNotNull { filterNode(it, "") }
    val rows = mutableListOf<MailboxTreeRow>()

    fun visit(node: MailboxTreeNode, depth: Int) {
        val hasChildren = node.children.isNotEmpty()
        val isExpanded = hasChildren && when {
            !isSearch -> node.id in expanded
            // Search opens every remaining branch except ones collapsed during the search.
            else -> node.id !in searchCollapsed
        }

        rows += MailboxTreeRow(
            node,
            depth,
            isExpanded,
        )

        if (hasChildren && isExpanded) {
            node.children.forEach { child -> visit(child, depth + 1) }
        }
    }

    roots.forEach { visit(it, 0) }
    return rows
}

fun mailboxPathLabel(folder: Mailbox): String {
    val delim = folder.hierarchyDelimiter
    return if (delim.isEmpty()) {
        folder.id
    } else {
        folder.id.split(delim)
            .filter { it.isNotEmpty() }
            .joinToString("")
    }
}
