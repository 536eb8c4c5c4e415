/*
 * Pairs a mail draft with its send state and the flags that decide sent-copy storage and receipt
 * handling.
 */
package de.teltedex.caldavmail.domain

data class OutgoingMail(
    val draft: MailDraft,
    val state: OutgoingMailState,
    val prepared: Boolean = false,
    internal val retainCalendarReplyReceipt: Boolean = false,
) {
    internal val canStoreSentCopy: Boolean
        get() = state == OutgoingMailState.SENT && draft.encodedMime.isNotBlank()

    internal val isCalendarReplyReceiptOnly: Boolean
        get() = retainCalendarReplyReceipt && state == OutgoingMailState.SENT && draft.encodedMime.isBlank()

    internal fun calendarReplyReceipt(): OutgoingMail = copy(
        draft = MailDraft(id = draft.id, accountKey = draft.accountKey, remoteMailboxId = "@calendar"),
        state = OutgoingMailState.SENT,
        prepared = true,
    )
}
