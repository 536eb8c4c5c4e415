package de.teltedex.caldavmail.domain

/**
 * Identifies an account across stores, settings and schedules: its id where it has one (split-off
 * calendar accounts), otherwise its e-mail address. Callers compare keys ignoring case.
 */
fun AccountDraft.accountKey(): String = accountId.ifBlank { emailAddress }

@JvmName("accountKeyOf")
fun accountKey(account: AccountDraft): String = account.accountKey()
