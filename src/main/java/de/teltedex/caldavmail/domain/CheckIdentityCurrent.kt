/*
 * Calls current on the binding first, then throws DavDeviceCalendarSourceChanged unless the
 * binding's account equals selectedAccount.
 */
package de.teltedex.caldavmail.domain

internal suspend fun DavDeviceCalendarSourceReader.checkIdentityCurrent(
    binding: DavDeviceBinding,
    selectedAccount: AccountDraft,
) {
    current(binding)
    if (account(binding) != selectedAccount) throw DavDeviceCalendarSourceChanged()
}
