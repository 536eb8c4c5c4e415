/*
 * Mail table columns, each with a label key and relative width weight.
 */
package de.teltedex.caldavmail.ui

enum class DesktopMailColumn(val label: String, val weight: Float) {
    CORRESPONDENT("mail.from_label", 1.15f),
    SUBJECT("mail.subject", 1.8f),
    FOLDER("mail.table_folder", 1.0f),
    ATTACHMENTS("mail.table_attachment_size", 0.9f),
    DATE("mail.date_label", 1.0f),
}
