/*
 * Unwraps a domain search cursor into the IMAP cursor, but only for the account that created it.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ImapAccountSearch

internal fun AccountMailSearchCursor?.protocolCursor(
    account: AccountDraft,
): ImapAccountSearch.Cursor? {
    if (this == null) return null
    // A cursor of another type and an account-key mismatch both throw IllegalArgumentException.
    val generation =
        this as? JvmAccountMailSearchCursor
            ?: throw IllegalArgumentException("Die Suchseite geh\u00f6rt zu einem anderen Konto.")
    require(generation.accountKey == accountKey(account)) {
        "Die Suchseite geh\u00f6rt zu einem anderen Konto."
    }
    return generation.value
}
