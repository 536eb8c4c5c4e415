package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MailboxTreeRow

import kotlinx.coroutines.delay

// Expands a collapsed branch that has children once it has been hovered for a moment.
internal suspend fun hoverExpandBranch(
    hoverBranch: Boolean,
    entry: MailboxTreeRow,
    folderTree: MailboxTreePresentation
) {
    if (hoverBranch && !entry.expanded && entry.node.children.isNotEmpty()) {
        // If the coroutine is cancelled during this 650 ms wait, the branch is not toggled.
        delay(650)
        folderTree.toggle(entry.node.id)
    }
}
