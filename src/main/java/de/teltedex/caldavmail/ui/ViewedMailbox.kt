package de.teltedex.caldavmail.ui

import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.MailboxSnapshot

/** The folder the list shows: the selected one, or the snapshot's inbox when none is selected. */
internal fun viewedMailbox(selectedMailboxId: State<String?>, snapshot: MailboxSnapshot?): String? =
    selectedMailboxId.value ?: snapshot?.mailboxes?.firstOrNull { it.role == MailboxRole.INBOX }?.id
