package de.teltedex.caldavmail.ui

/**
 * When omitted, listCorrespondents takes the value of sender. Equality and copy() cover every
 * field, so two rows with the same id can still differ.
 */
data class PreviewMail(
    val id: String,
    val sender: String,
    val subject: String,
    val preview: String,
    val time: String,
    val unread: Boolean,
    val starred: Boolean = false,
    val attachment: Boolean = false,
    val headerOnly: Boolean = false,
    val mailboxId: String? = null,
    val senderAddress: String = "",
    val listCorrespondents: String = sender,
    val folderLabel: String = "",
    /**
     * Ordering key for the row. Zero when no timestamp is known.
     */
    val timestamp: Long = 0L,
    /**
     * Attachment size in bytes, or null when it is not known.
     */
    val attachmentBytes: Long? = null,
    /**
     * IMAP UIDVALIDITY of [mailboxId]. Zero where no validity is known.
     */
    val uidValidity: Long = 0L
)
