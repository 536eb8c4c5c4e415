package de.teltedex.caldavmail.domain

/** One message found by an account-wide search. */
data class AccountMailSearchHit(
    val accountKey: String,
    val mailbox: Mailbox,
    val uidValidity: Long,
    val message: MailMessageSummary,
) {
    /**
     * Example key "a/INBOX/7/42". Including uidValidity means a folder whose UIDVALIDITY changed
     * yields new keys.
     */
    val key: String
        get() = "$accountKey/${mailbox.id}/$uidValidity/${message.id}"
}
