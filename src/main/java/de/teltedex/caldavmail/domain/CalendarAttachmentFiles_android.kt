package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarAttachmentSupport

// Decoding throws if the data is not valid for the expected size.
fun validateCalendarAttachmentData(base64: String, expectedSize: Int) {
    CalendarAttachmentSupport.decode(base64, expectedSize)
}

/**
 * Decoding again with the stored size makes data that no longer matches fail here before any bytes
 * are written.
 */
suspend fun openCalendarAttachment(attachment: CalendarEventAttachment) {
    openAttachmentFile(
        fileName = attachment.fileName,
        mimeType = attachment.mimeType,
        source = AttachmentFileSource.CALENDAR
    ) { output -> output.write(CalendarAttachmentSupport.decode(attachment.base64Data, attachment.size)) }
}
