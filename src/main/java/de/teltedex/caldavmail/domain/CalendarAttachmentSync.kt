/*
 * Checks calendar attachment lists before sync. Both entry points apply shared metadata limits
 * first, then per-item rules: plain lists allow only inline data, while team lists also accept
 * file references with a well-formed id and key.
 */
package de.teltedex.caldavmail.domain

fun validateCalendarAttachments(attachments: List<CalendarEventAttachment>) {
    validateCalendarAttachmentMetadata(attachments)
    attachments.forEach {
        // Team file references are rejected here, so only inline data passes.
        require(it.teamFile == null)
        validateCalendarAttachmentData(it.base64Data, it.size)
    }
}

private fun validateCalendarAttachmentMetadata(attachments: List<CalendarEventAttachment>) {
    require(attachments.size <= 20) { "Höchstens 20 Terminanhänge sind möglich." }
    // Sizes are summed as Long so many large entries cannot overflow Int.
    require(attachments.sumOf { it.size.toLong() } <= CALENDAR_ATTACHMENTS_TOTAL_BYTES) { "Terminanhänge dürfen zusammen höchstens 20 MB groß sein." }
    attachments.forEach {
        require(it.fileName.isNotBlank() && it.mimeType.isNotBlank()) { "Dateiname oder Dateityp fehlt." }
        require(it.size in 0..CALENDAR_ATTACHMENT_MAX_BYTES) { "Terminanhang ist zu groß." }
    }
}

fun validateTeamCalendarAttachments(attachments: List<CalendarEventAttachment>) {
    validateCalendarAttachmentMetadata(attachments)
    attachments.forEach {
        // Inline items are decoded against their size; references must have empty data.
        if (it.teamFile == null) validateCalendarAttachmentData(it.base64Data, it.size)
        else require(it.base64Data.isEmpty() && it.teamFile.isValid())
    }
}

const val CALENDAR_ATTACHMENTS_TOTAL_BYTES = 20971520
const val CALENDAR_ATTACHMENT_MAX_BYTES = 5242880
const val TEAM_CALENDAR_FILE_REFERENCES = "team-calendar-attachment-refs-v1"

private val teamFileId = Regex("[a-f0-9]{64}")
/**
 * 43 Base64 characters plus one padding '=' encode exactly 32 bytes.
 */
private val teamFileKey = Regex("[A-Za-z0-9+/]{43}=")
fun TeamCalendarFileReference.isValid() = teamFileId.matches(id) && teamFileKey.matches(key)
