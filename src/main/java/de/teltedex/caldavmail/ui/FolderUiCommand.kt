/*
 * Pairs a folder action with its target mailbox, or null when there is none.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MailFolderAction
import de.teltedex.caldavmail.domain.Mailbox

internal data class FolderUiCommand(
    val action: MailFolderAction,
    val folder: Mailbox? = null,
)
