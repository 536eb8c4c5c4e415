package de.teltedex.caldavmail.domain

/**
 * The folder roles a user may point at a folder of their choice (settings, folder mapping): every
 * role except CUSTOM, which only marks folders without a role.
 */
val configurableMailboxRoles: List<MailboxRole> = MailboxRole.entries - MailboxRole.CUSTOM
