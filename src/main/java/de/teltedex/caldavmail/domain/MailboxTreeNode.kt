/*
 * Immutable folder-tree node, where mailbox stays null when no listed folder ends at this path.
 */
package de.teltedex.caldavmail.domain

data class MailboxTreeNode(
    val id: String,
    val label: String,
    val mailbox: Mailbox?,
    val children: List<MailboxTreeNode>,
)
