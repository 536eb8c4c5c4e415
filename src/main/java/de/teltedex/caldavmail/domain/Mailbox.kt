/*
 * Mailbox with unread count; by default it is a selectable custom mailbox with "/" as its
 * delimiter.
 */
package de.teltedex.caldavmail.domain

data class Mailbox(
    val id: String,
    val displayName: String,
    val unreadCount: Int,
    val role: MailboxRole = MailboxRole.CUSTOM,
    val hierarchyDelimiter: String = "/",
    val selectable: Boolean = true,
)
