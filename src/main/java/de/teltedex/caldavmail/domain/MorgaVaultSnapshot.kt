/*
 * Bundles the vault's accounts, active email address and preferences; the CardDAV account list
 * defaults to empty.
 */
package de.teltedex.caldavmail.domain

data class MorgaVaultSnapshot(
    val accounts: List<AccountDraft>,
    val activeEmailAddress: String,
    val preferences: MailPreferences,
    val cardDavAccounts: List<VaultCardDavAccount> = emptyList(),
)
