package de.teltedex.caldavmail.domain

/**
 * Reads one message's body, images and attachments. The reading pane talks to this interface so
 * that it never holds an IMAP connection itself; the account's settings travel with each call.
 */
interface AccountMessageContentReader {
    /** Loads the body; remote images stay out unless [downloadExternalImages] asks for them. */
    suspend fun load(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        downloadExternalImages: Boolean = false,
        additionalImageDomains: Set<String> = emptySet(),
        uidValidity: Long = 0L,
    ): LoadedMessageContent

    /** Embeds the remote images of already loaded content, reporting each step to [onProgress]. */
    suspend fun loadRemoteImages(
        content: LoadedMessageContent,
        allowRemoteImages: Boolean,
        allowedImageDomains: Set<String>,
        onProgress: suspend (LoadedMessageContent) -> Unit,
    ): LoadedMessageContent

    /**
     * Loads the message without images first, hands that to [fetchAttachmentContent] (the caller
     * caches it), then embeds the remote images; a failed body read never waits on image hosts.
     */
    suspend fun loadWithRemoteImages(
        account: AccountDraft,
        mailboxId: String,
        messageId: String,
        allowRemoteImages: Boolean,
        allowedImageDomains: Set<String>,
        uidValidity: Long,
        fetchAttachmentContent: suspend (LoadedMessageContent) -> Unit = {},
        onProgress: suspend (LoadedMessageContent) -> Unit,
    ): LoadedMessageContent {
        val plain = load(account, mailboxId, messageId, false, allowedImageDomains, uidValidity)
        fetchAttachmentContent(plain)
        return loadRemoteImages(plain, allowRemoteImages, allowedImageDomains, onProgress)
    }

    /** The attachment's decoded bytes. */
    suspend fun readAttachment(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        attachment: AttachmentSummary,
        uidValidity: Long = 0L,
    ): ByteArray

    /** An attached message (message/rfc822) parsed like a top-level one. */
    suspend fun loadAttachedMessage(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        attachment: AttachmentSummary,
        uidValidity: Long = 0L,
    ): LoadedMessageContent

    /** Downloads the attachment to a file and hands it to the platform's viewer. */
    suspend fun openAttachment(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        attachment: AttachmentSummary,
        uidValidity: Long = 0L,
    )
}
