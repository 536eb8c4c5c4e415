/*
 * Holds one loaded message body with flags for HTML conversion and truncation, its attachments and
 * optional invitation and headers; fields after attachments default to empty, null or 1.
 */
package de.teltedex.caldavmail.domain

data class LoadedMessageContent(
    val text: String,
    val convertedFromHtml: Boolean,
    val truncated: Boolean,
    val attachments: List<AttachmentSummary>,
    val invitation: CalendarInvitationDetails? = null,
    val html: String = "",
    val senderAddress: String = "",
    val recipientAddresses: String = "",
    val headers: MailHeaderDetails? = null,
    val calendarParsingVersion: Int = 1
)
