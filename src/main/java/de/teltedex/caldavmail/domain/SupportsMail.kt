package de.teltedex.caldavmail.domain

/**
 * Calendar-only accounts have no IMAP/SMTP side; every other category sends and receives mail.
 */
fun AccountDraft.supportsMail(): Boolean = category != AccountCategory.CALENDAR_ONLY

@JvmName("supportsMailOf")
fun supportsMail(account: AccountDraft): Boolean = account.supportsMail()
