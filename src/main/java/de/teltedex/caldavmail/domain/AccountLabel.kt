package de.teltedex.caldavmail.domain

/**
 * The name an account is shown under: its display name, else its e-mail address.
 */
fun AccountDraft.accountLabel(): String = displayName.trim().ifBlank { emailAddress.trim() }

@JvmName("accountLabelOf")
fun accountLabel(account: AccountDraft): String = account.accountLabel()
