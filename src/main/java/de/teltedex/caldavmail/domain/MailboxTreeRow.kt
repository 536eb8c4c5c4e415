/*
 * Pairs a mailbox tree node with its nesting depth and expanded state.
 */
package de.teltedex.caldavmail.domain

data class MailboxTreeRow(
    val node: MailboxTreeNode,
    val depth: Int,
    val expanded: Boolean,
)
