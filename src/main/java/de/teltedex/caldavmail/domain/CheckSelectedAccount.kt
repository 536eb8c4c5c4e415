/*
 * Runs current for the binding, then throws DavDeviceCalendarSourceChanged when the binding's
 * account no longer equals selectedAccount.
 */
package de.teltedex.caldavmail.domain

internal suspend fun DavDeviceCalendarSourceReader.checkSelectedAccount(
    binding: DavDeviceBinding,
    selectedAccount: AccountDraft,
) {
    current(binding)
    if (account(binding) != selectedAccount) throw DavDeviceCalendarSourceChanged()
}
