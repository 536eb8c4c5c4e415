/*
 * Identifies the dragged messages together with their account and source mailbox.
 */
package de.teltedex.caldavmail.ui

data class MailDragPayload(
    val accountKey: String,
    val sourceMailboxId: String,
    val messageIds: Set<String>,
    val secondary: Boolean,
    val sourceUidValidity: Long = 0L,
)
