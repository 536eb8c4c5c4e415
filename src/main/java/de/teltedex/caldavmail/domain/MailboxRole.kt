/*
 * Lists the six roles a mailbox can have, with CUSTOM beside the five named ones.
 */
package de.teltedex.caldavmail.domain

enum class MailboxRole {
    INBOX,
    DRAFTS,
    SENT,
    TRASH,
    ARCHIVE,
    CUSTOM
}
