/*
 * Describes one provider's suggested mail connection settings, with a check for whether both mail
 * servers are usable.
 */
package de.teltedex.caldavmail.domain

data class ProviderConnectionProfile(
    val provider: AccountProvider,
    val displayName: String,
    val imapHost: String,
    val imapPort: Int,
    val smtpHost: String,
    val smtpPort: Int,
    val authentication: AccountAuthentication,
    val setupAvailable: Boolean,
    val detail: String,
    val suggestedUsername: String? = null,
    val imapTlsMode: MailTlsMode = MailTlsMode.DEFAULT,
    val smtpTlsMode: MailTlsMode = MailTlsMode.DEFAULT
) {
    /**
     * True only when setup is available and both the IMAP and SMTP hosts are non-blank, so a
     * whitespace-only host counts as missing.
     */
    val suppliesMailServers: Boolean
        get() = setupAvailable && imapHost.isNotBlank() && smtpHost.isNotBlank()
}
