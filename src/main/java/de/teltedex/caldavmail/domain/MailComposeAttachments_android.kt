/*
 * Passes an attachment's file name, MIME type and base64 data with the encoded MIME to
 * MailDraftAttachments.add, returning its string result, on the IO dispatcher.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MailDraftAttachments
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun appendMailAttachment(
    encodedMime: String,
    file: CalendarEventAttachment,
): String = withContext(Dispatchers.IO) {
    MailDraftAttachments.add(
        encodedMime,
        file.fileName,
        file.mimeType,
        file.base64Data,
    )
}
