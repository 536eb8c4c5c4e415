package de.teltedex.caldavmail.protocol;

/**
 * Same constant names as domain.MailboxRole: the Kotlin side maps between the two by name.
 */
public enum MailboxRole {
    INBOX,
    DRAFTS,
    SENT,
    TRASH,
    ARCHIVE,
    CUSTOM
}
