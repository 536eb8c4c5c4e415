package de.teltedex.caldavmail.domain

// Default callback that ignores the account and the draft.
internal val mailOutbox: suspend (AccountDraft, MailDraft) -> Unit = { _, _ -> }
