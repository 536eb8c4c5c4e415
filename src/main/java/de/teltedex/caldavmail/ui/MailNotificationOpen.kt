/*
 * Read-only holder that pairs an open request with its reader, a loading flag and a finish
 * callback, with no logic.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest

internal class MailNotificationOpen(
    val request: WorkspaceOpenRequest,
    val reader: AccountMailboxReader,
    val loadingInbox: Boolean,
    val finish: () -> Unit,
)
