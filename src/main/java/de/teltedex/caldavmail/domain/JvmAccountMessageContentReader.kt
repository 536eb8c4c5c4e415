/*
 * Serves message bodies, remote images and attachments by handing each request to a fresh
 * ImapMessageContentReader on Dispatchers.IO. The caller's coroutine cancellation is passed in as
 * an ensureActive callback that the reader can call from its blocking code. Full message loads are
 * logged to the diagnostic service on start, success and failure. Each attachment operation
 * creates a new ImapDownloadSockets and passes it, with its close function, to
 * withAttachmentDownloadCancellation and also to the reader. No state is kept between calls.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ImapDownloadSockets
import de.teltedex.caldavmail.protocol.ImapMessageContentReader
import de.teltedex.caldavmail.protocol.MessageContent
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

internal class JvmAccountMessageContentReader : AccountMessageContentReader {
override suspend fun loadRemoteImages(
        content: LoadedMessageContent,
        includeSenderImages: Boolean,
        additionalImageDomains: Set<String>,
        onProgress: suspend (LoadedMessageContent) -> Unit,
    ): LoadedMessageContent = withContext(Dispatchers.IO) {
        // The context is captured here because the reader calls the callbacks from plain blocking
        // code, where currentCoroutineContext is not available. contentJob is the job of this
        // withContext block, or null if the context has none.
        val loadContext = currentCoroutineContext()
        val contentJob = loadContext[Job]
        // The reader takes a protocol MessageContent, so one is rebuilt from the domain content,
        // with empty lists and a null in the slots this call does not fill.
        val result = ImapMessageContentReader().loadRemoteImages(
            MessageContent(
                content.text,
                content.convertedFromHtml,
                content.truncated,
                emptyList(),
                emptyList(),
                null,
                content.html,
                content.senderAddress,
                content.recipientAddresses,
            ),
            includeSenderImages,
            additionalImageDomains,
            { html ->
                loadContext.ensureActive()
                // Each inline resource is saved under its key before the progress update for the
                // same html is sent.
                html.inlineResources.forEach { resource ->
                    AndroidStorageEnvironment.saveRenderImage(
                        resource.key,
                        resource.mimeType,
                        resource.bytes,
                    )
                }
                // Progress is reported from a blocking callback, so bridge back into the caller's job.
                runBlocking(contentJob ?: EmptyCoroutineContext) {
                    // Each update copies the original content and replaces only its html, so the
                    // other fields stay as the caller passed them.
                    onProgress(content.copy(html = html.html))
                }
            },
            loadContext::ensureActive,
        )
        // The final result also keeps every input field except html, which holds the reader's last
        // html.
        content.copy(html = result.html)
    }

override suspend fun load(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        downloadExternalImages: Boolean,
        additionalImageDomains: Set<String>,
        uidValidity: Long,
    ): LoadedMessageContent = withContext(Dispatchers.IO) {
        val diagnostics = defaultDiagnosticService()
        // Start and success are logged as info with the same flag, and failure is logged as an
        // error under the name "message.load".
        diagnostics.info("message.load.start", "", true)
        val content = try {
            ImapMessageContentReader().load(
                account.toProtocolSettings(),
                mailboxId,
                messageUid,
                downloadExternalImages,
                additionalImageDomains,
                uidValidity,
            ).also {
                diagnostics.info("message.load.success", "", true)
            }
        } catch (throwable: Throwable) {
            // The throwable is rethrown after logging, so callers still see the failure, including
            // cancellation.
            diagnostics.error("message.load", throwable, "")
            throw throwable
        }
        // The conversion runs outside the try block, so an error here is not logged as a message
        // load failure.
        content.toDomain()
    }

/**
 * The whole attachment is returned as one byte array, so it is held in memory in full.
 */
override suspend fun readAttachment(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        attachment: AttachmentSummary,
        uidValidity: Long,
    ): ByteArray = withAttachmentDownloadCancellation(
        ImapDownloadSockets(),
        ImapDownloadSockets::close,
    ) { sockets ->
        withContext(Dispatchers.IO) {
            val attachmentContext = currentCoroutineContext()
            ImapMessageContentReader().loadAttachmentBytes(
                account.toProtocolSettings(),
                mailboxId,
                messageUid,
                attachment.partId,
                attachment.fileName,
                attachment.mimeType,
                uidValidity,
                attachmentContext::ensureActive,
                sockets,
            )
        }
    }

/**
 * Works like readAttachment, but the reader parses the part as a message, and the result is
 * converted to domain content.
 */
override suspend fun loadAttachedMessage(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        attachment: AttachmentSummary,
        uidValidity: Long,
    ): LoadedMessageContent = withAttachmentDownloadCancellation(
        ImapDownloadSockets(),
        ImapDownloadSockets::close,
    ) { sockets ->
        withContext(Dispatchers.IO) {
            val attachmentContext = currentCoroutineContext()
            ImapMessageContentReader().loadAttachedMessage(
                account.toProtocolSettings(),
                mailboxId,
                messageUid,
                attachment.partId,
                attachment.fileName,
                attachment.mimeType,
                uidValidity,
                attachmentContext::ensureActive,
                sockets,
            ).toDomain()
        }
    }

override suspend fun openAttachment(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        attachment: AttachmentSummary,
        uidValidity: Long,
    ): Unit = withAttachmentDownloadCancellation(
        ImapDownloadSockets(),
        ImapDownloadSockets::close,
    ) { sockets ->
        val openContext = currentCoroutineContext()
        // openAttachmentFile supplies the output stream, and the reader writes the attachment into
        // it rather than returning its bytes.
        openAttachmentFile(
            attachment.mailOpeningFileName(),
            attachment.mimeType,
            AttachmentFileSource.MAIL,
        ) { output ->
            ImapMessageContentReader().downloadAttachment(
                account.toProtocolSettings(),
                mailboxId,
                messageUid,
                attachment.partId,
                attachment.fileName,
                attachment.mimeType,
                output,
                uidValidity,
                openContext::ensureActive,
                sockets,
            )
        }
    }
}
