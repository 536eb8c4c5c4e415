/*
 * Holds a mailbox snapshot together with the message summaries reported as new by one refresh.
 */
package de.teltedex.caldavmail.domain

data class InboxRefreshResult(
    val snapshot: MailboxSnapshot,
    val newMessages: List<MailMessageSummary>,
)
