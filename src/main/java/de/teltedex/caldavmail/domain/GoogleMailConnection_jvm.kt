/*
 * Builds Google mail connection settings from an account draft and uses them to check mailbox
 * access over IMAP. The access token is passed as a function, by default one that requests a token
 * through googleMailAccessToken. verifyGoogleMailbox instead supplies a fixed token and lists
 * folders on the IO dispatcher, signalling failure only by throwing.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ConnectionSettings
import de.teltedex.caldavmail.protocol.ImapMailboxReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun AccountDraft.googleConnectionSettings(
    accessToken: () -> String = { googleMailAccessToken(this) },
): ConnectionSettings = ConnectionSettings.googleMail(
    emailAddress,
    username.ifBlank { emailAddress },
    mailboxOverrides.mapKeys { (role, _) ->
        de.teltedex.caldavmail.protocol.MailboxRole.valueOf(role.name)
    },
    calendarUrl,
    calendarUsername,
    calendarPassword,
    accessToken,
)

internal suspend fun verifyGoogleMailbox(
    account: AccountDraft,
    accessToken: String,
): Unit = withContext(Dispatchers.IO) {
    ImapMailboxReader().listFolders(account.googleConnectionSettings { accessToken })
}
