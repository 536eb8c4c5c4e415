package de.teltedex.caldavmail.domain

/**
 * The default uidValidity of 0 makes the paging helpers return the snapshot unchanged.
 */
data class MailboxSnapshot(
    val mailboxes: List<Mailbox>,
    val messages: List<MailMessageSummary>,
    /** IMAP `UIDVALIDITY`; stored UIDs are only meaningful for this value. */
    val uidValidity: Long = 0L,
    /** IMAP `UIDNEXT`; 0 when unknown. */
    val uidNext: Long = 0L,
)
