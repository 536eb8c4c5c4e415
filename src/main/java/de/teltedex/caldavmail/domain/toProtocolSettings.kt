/*
 * Turns an account draft into protocol connection settings. Google mail and Microsoft OAuth2
 * accounts go to their own builders; any other account is built from its resolved credentials,
 * with the email address as the login.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ConnectionSettings

fun AccountDraft.toProtocolSettings(): ConnectionSettings =
    if (usesGoogleMail()) {
        googleConnectionSettings()
    } else if (provider == AccountProvider.MICROSOFT && authentication == AccountAuthentication.OAUTH2) {
        microsoftConnectionSettings()
    } else {
    val credentials = resolvedConnectionCredentials()
    val login = credentials.emailAddress
    // A blank host becomes localhost, and a port outside 1..65535, such as 0, becomes 993 for IMAP
    // or 465 for SMTP.
    ConnectionSettings(
        login,
        credentials.mailUsername,
        credentials.mailPassword,
        imapHost.ifBlank { "localhost" },
        imapPort.takeIf { it in 1..65_535 } ?: 993,
        smtpHost.ifBlank { "localhost" },
        smtpPort.takeIf { it in 1..65_535 } ?: 465,
        calendarCollectionUrl.ifBlank { calendarUrl },
        credentials.calendarUsername,
        credentials.calendarPassword,
        mailboxOverrides.mapKeys {
            de.teltedex.caldavmail.protocol.MailboxRole.valueOf(it.key.name)
        },
        de.teltedex.caldavmail.protocol.MailTlsMode.valueOf(imapTlsMode.name),
        de.teltedex.caldavmail.protocol.MailTlsMode.valueOf(smtpTlsMode.name),
    )
}
