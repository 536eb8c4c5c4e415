/*
 * Collects the trimmed addresses of the mail-capable accounts, keyed by their lowercase form.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.supportsMail

/**
 * Blank addresses are dropped, and for addresses that differ only in case, the later account's
 * spelling wins.
 */
internal fun noteReminderAccounts(accounts: List<AccountDraft>): Map<String, String> =
    accounts.asSequence()
        .filter(AccountDraft::supportsMail)
        .map { it.emailAddress.trim() }
        .filter(String::isNotEmpty)
        .associateBy { it.lowercase() }
