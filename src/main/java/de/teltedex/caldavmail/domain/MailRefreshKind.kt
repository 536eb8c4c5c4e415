package de.teltedex.caldavmail.domain

/** A requested mail refresh. Full subsumes Inbox for the same request window. */
enum class MailRefreshKind { INBOX, FULL }
