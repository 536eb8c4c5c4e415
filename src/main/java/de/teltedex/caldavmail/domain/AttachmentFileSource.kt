package de.teltedex.caldavmail.domain

/** Identifies where a stored attachment file came from and its directory. */
enum class AttachmentFileSource(val directory: String) {
    /** An attachment of a mail message. */
    MAIL("mail-attachments"),

    /** An attachment of a calendar event. */
    CALENDAR("calendar-attachments"),
}
