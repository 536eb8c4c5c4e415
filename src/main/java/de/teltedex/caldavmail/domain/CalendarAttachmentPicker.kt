/*
 * Suspends until an attachment is picked or null; defaults: per-file cap, empty MIME list.
 */
package de.teltedex.caldavmail.domain

interface CalendarAttachmentPicker {
    suspend fun pick(
        maxBytes: Int = CALENDAR_ATTACHMENT_MAX_BYTES,
        mimeTypes: List<String> = emptyList()
    ): CalendarEventAttachment?
}
