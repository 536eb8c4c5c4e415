/*
 * Summarises one message in a mailbox for a list, with its read, starred and attachment flags.
 */
package de.teltedex.caldavmail.domain

data class MailMessageSummary(
    val id: String,
    val mailboxId: String,
    val senderName: String,
    val senderAddress: String,
    val subject: String,
    val preview: String,
    val receivedAtEpochMillis: Long,
    val isRead: Boolean,
    val isStarred: Boolean,
    val hasAttachments: Boolean,
    val recipientAddresses: String = "",
    val attachmentBytes: Long? = null,
    val displayAtEpochMillis: Long = receivedAtEpochMillis,
)
