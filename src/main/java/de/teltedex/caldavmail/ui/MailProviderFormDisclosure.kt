/*
 * On a user-initiated provider change, closes or opens the mail server details section of the
 * disclosure group.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountProvider

internal fun SettingsDisclosureGroup.applyMailProviderDisclosure(
    provider: AccountProvider,
    suggestedUsername: String?,
    userInitiated: Boolean,
) {
    if (!userInitiated) return
    if (provider == AccountProvider.MICROSOFT &&
        openSection == "account.mail_server_details"
    ) {
        open(null)
    }
    // Runs after the Microsoft check, so a suggested username reopens the section even when it was
    // just closed.
    if (suggestedUsername != null) {
        open("account.mail_server_details")
    }
}
