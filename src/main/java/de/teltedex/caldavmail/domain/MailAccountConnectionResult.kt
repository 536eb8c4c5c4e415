/*
 * Bundles the IMAP and SMTP check states with the optional calendar and address book results from
 * one account check.
 */
package de.teltedex.caldavmail.domain

data class MailAccountConnectionResult(
    val imap: ConnectionCheckState,
    val smtp: ConnectionCheckState,
    val calendarAccount: AccountDraft?,
    val addressBook: Pair<String, AddressBookSource>?,
) {
    /**
     * Derived only from whether the discovered value is non-null.
     */
    val calendar: ConnectionCheckState get() = discoveredService(calendarAccount != null)
    val contacts: ConnectionCheckState get() = discoveredService(addressBook != null)
}
