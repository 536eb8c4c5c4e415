/*
 * A no-argument callback bound to one tree row that passes the row's node id to the folder tree's
 * toggle on each call.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MailboxTreeRow

internal class ToggleFolderRow(
    private val folderTree: MailboxTreePresentation,
    private val entry: MailboxTreeRow
) : () -> Unit {
    override fun invoke() {
        folderTree.toggle(entry.node.id)
    }
}
