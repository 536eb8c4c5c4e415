package de.teltedex.caldavmail.domain

/**
 * The folder roles a user may point at a folder of their choice (settings, folder mapping): the
 * ones the mapping labels (inbox, drafts, sent, trash); archive and CUSTOM are found on the server.
 */
val configurableMailboxRoles: List<MailboxRole> = listOf(MailboxRole.INBOX, MailboxRole.DRAFTS, MailboxRole.SENT, MailboxRole.TRASH)
