/*
 * Holds one event attachment's metadata and Base64 content, optionally with a module-internal
 * TeamCalendarFileReference.
 */
package de.teltedex.caldavmail.domain

data class CalendarEventAttachment(
    val fileName: String,
    val mimeType: String,
    val size: Int,
    val base64Data: String,
    internal val teamFile: TeamCalendarFileReference? = null,
)
