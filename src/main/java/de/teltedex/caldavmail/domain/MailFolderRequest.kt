/*
 * Describes one folder action for an account; the ids default to empty and the delimiter to a
 * slash.
 */
package de.teltedex.caldavmail.domain

data class MailFolderRequest(
    val accountKey: String,
    val action: MailFolderAction,
    val sourceId: String = "",
    val targetId: String = "",
    val delimiter: String = "/",
)
