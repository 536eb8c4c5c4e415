package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.accountKey

/**
 * The compose form as a draft. It starts from the last draft the outbox confirmed (its id, reply
 * headers and server location survive autosaves) and takes every field the user can edit from the
 * form; the attachment MIME replaces the stored MIME, so added attachments travel with the draft.
 * [initialDraft] supplies the reply headers while nothing has been confirmed yet.
 */
internal fun currentDraft(
    initialDraft: MailDraft,
    confirmedDraft: MutableState<MailDraft>,
    attachmentMime: MutableState<String>,
    senderAccount: MutableState<AccountDraft>,
    to: MutableState<TextFieldValue>,
    cc: MutableState<TextFieldValue>,
    bcc: MutableState<TextFieldValue>,
    subject: MutableState<TextFieldValue>,
    body: MutableState<MailEditorBody>,
    fromAlias: MutableState<String>,
): MailDraft = confirmedDraft.value.copy(
    accountKey = senderAccount.value.accountKey(),
    to = to.value.text,
    cc = cc.value.text,
    bcc = bcc.value.text,
    subject = subject.value.text,
    body = body.value.text,
    bodyHtml = body.value.html,
    encodedMime = attachmentMime.value,
    inReplyTo = confirmedDraft.value.inReplyTo.ifBlank { initialDraft.inReplyTo },
    references = confirmedDraft.value.references.ifBlank { initialDraft.references },
    fromAlias = fromAlias.value,
)
