package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft

/** Supplies the current state of the compose form as a draft. */
internal fun draftIdCurrentDraft(
    initialDraft: MailDraft,
    confirmedDraft: androidx.compose.runtime.MutableState<MailDraft>,
    attachmentMime: androidx.compose.runtime.MutableState<String>,
    senderAccount: androidx.compose.runtime.MutableState<AccountDraft>,
    to: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue>,
    cc: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue>,
    bcc: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue>,
    subject: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue>,
    body: androidx.compose.runtime.MutableState<MailEditorBody>,
    fromAlias: androidx.compose.runtime.MutableState<String>
): () -> MailDraft = {
    currentDraft(
        initialDraft, confirmedDraft, attachmentMime, senderAccount,
        to, cc, bcc, subject, body, fromAlias
    )
}
