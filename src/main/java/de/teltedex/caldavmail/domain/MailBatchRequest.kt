/*
 * Describes one batch action on a set of message ids in a source mailbox; the target mailbox
 * defaults to an empty string.
 */
package de.teltedex.caldavmail.domain

data class MailBatchRequest(
    val accountKey: String,
    val sourceMailboxId: String,
    val messageIds: Set<String>,
    val action: MailBatchAction,
    val sourceUidValidity: Long,
    val targetMailboxId: String = "",
)
